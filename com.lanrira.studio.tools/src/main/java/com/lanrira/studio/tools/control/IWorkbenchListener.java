/*
 * Base listener interface whose one callback is refresh.
 */
package com.lanrira.studio.tools.control;

public interface IWorkbenchListener {

	void refresh();

}

package com.lanrira.studio.tools.common;

/**
 * Contract for objects that can bring their state up to date when asked.
 */
public interface IRefresher {

	/** Make sure that state of this object is up to date */
	void refresh();
}

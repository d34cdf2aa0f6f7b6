/*
 * Navigator object wrapping an underlying model object, with a settable level and a source range.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.control.SourceRange;

public interface IObjectAdapter extends INavigatorObject {
	
	public abstract void setLevel(int level);
	
	public abstract Object getObject();

	SourceRange getSourceRange();
	

}

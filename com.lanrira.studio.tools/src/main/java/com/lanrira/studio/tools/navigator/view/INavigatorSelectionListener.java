package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

/**
 * The pane is passed along, so one listener can serve several panes.
 */
public interface INavigatorSelectionListener
{
	/**
	* 
	* @param navigatorPane The navigator pane that has changed its selection 
	* @param selectedObject The object which has just become selected.
	*/
	void selectionChanged(NavigatorPane navigatorPane, INavigatorObject selectedObject);
}

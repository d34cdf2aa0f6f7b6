/*
 * Registers and removes workbench listeners, focuses an editor on a source range and triggers
 * refreshes.
 */
package com.lanrira.studio.tools.control;

import org.eclipse.ui.IViewSite;

public interface IWorkbenchController {

	boolean addListener(IWorkbenchListener listener, IViewSite listenerViewSite );

	boolean addListener(IWorkbenchListener listener);

	boolean removeListener(IWorkbenchListener listener);

	void focusOnSourceRange( SourceRange sourceRange, boolean setFocus );

	void refresh();
	
	
}

/*
 * Handles events from a drop-down tool item. When the arrow part is pressed, it opens the filters
 * menu directly under the item. Any other event, such as a click on the button body, is ignored.
 */
package com.lanrira.studio.tools.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class FilterViewModeMenuListener implements Listener {

	final FilterViewModeMenu owner;
	private final ToolItem item;
	private final ToolBar toolBar;
	private final Menu filtersMenu;

	FilterViewModeMenuListener(FilterViewModeMenu o, ToolItem toolItem, ToolBar bar, Menu menu) {
		owner = o;
		this.item = toolItem;
		this.toolBar = bar;
		this.filtersMenu = menu;		
	}

	@Override
	public void handleEvent(Event event) {
		// SWT sets detail to ARROW only when the arrow of an SWT.DROP_DOWN tool item is clicked.
		if (event.detail == SWT.ARROW){
			Rectangle rect = item.getBounds ();
	        // Bottom-left corner of the item in toolbar coordinates, for example bounds x=40, y=2,
	        // height=22 give (40, 24). toDisplay then converts it, because Menu.setLocation takes
	        // display coordinates.
	        Point pt = new Point (rect.x, rect.y + rect.height);
	        pt = toolBar.toDisplay (pt);
	        filtersMenu.setLocation (pt.x, pt.y);
	        filtersMenu.setVisible (true);
		}
	}

}

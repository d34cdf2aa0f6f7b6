/*
 * Builds the drop-down mode: a tool item showing the selected filter's name, with a pop-up menu
 * rebuilt from the enabled filters each time it opens. The item becomes the selector's current
 * mode widget, so filter events refresh its text.
 */
package com.lanrira.studio.tools.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The drop-down mode of the filter selector: a tool item showing the selected filter, whose arrow
 * opens a menu of the enabled filters.
 */
class FilterViewModeMenu {

	private final FilterSelector selector;

	FilterViewModeMenu(FilterSelector selector) {
		this.selector = selector;
	}

	void fill(ToolBar toolBar, int index) {
		final ToolItem toolItem = new ToolItem(toolBar, SWT.DROP_DOWN, index);
		// The menu is parented to the shell, not the tool item, so the dispose listener below must
		// free it.
		final Menu menu = new Menu(toolBar.getShell(), SWT.POP_UP);
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				// Old items are cleared first so each opening reflects the current filters and
				// selection.
				for (MenuItem item : menu.getItems()) {
					item.dispose();
				}
				selector.fillFilterItems(menu);
			}
		});
		toolItem.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				menu.dispose();
			}
		});
		toolItem.addListener(SWT.Selection, new FilterViewModeMenuListener(this, toolItem, toolBar, menu));
		selector.currentModeWidget = toolItem;
		refresh(toolItem);
	}

	void refresh(ToolItem toolItem) {
		toolItem.setText(selector.getSelectedFilterName());
		toolItem.setToolTipText("Association Filter"); //$NON-NLS-1$
	}
}

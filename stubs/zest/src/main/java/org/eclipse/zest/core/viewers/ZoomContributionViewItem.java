// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.ZoomContributionViewItem, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.zest.core.viewers.internal.ZoomManager;

/**
 * Menu contribution with one radio item per zoom level of the part's zoomable viewer; the current
 * level is checked each time the menu is shown.
 */
public class ZoomContributionViewItem extends ContributionItem {
	private final IZoomableWorkbenchPart part;

	public ZoomContributionViewItem(IZoomableWorkbenchPart part) {
		this.part = part;
	}

	@Override
	public void fill(Menu menu, int index) {
		final List<MenuItem> items = new ArrayList<MenuItem>();
		int position = index;
		for (final String level : ZoomManager.getZoomLevelsAsText()) {
			final MenuItem item = new MenuItem(menu, SWT.RADIO, position++);
			item.setText(level);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ZoomManager zoomManager = getZoomManager();
					if (item.getSelection() && zoomManager != null) zoomManager.setZoomAsText(level);
				}
			});
			items.add(item);
		}
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				ZoomManager zoomManager = getZoomManager();
				String current = zoomManager == null ? null : zoomManager.getZoomAsText();
				for (MenuItem item : items) {
					if (!item.isDisposed()) item.setSelection(item.getText().equals(current));
				}
			}
		});
	}

	private ZoomManager getZoomManager() {
		AbstractZoomableViewer viewer = part.getZoomableViewer();
		return viewer == null ? null : viewer.getZoomManager();
	}
}

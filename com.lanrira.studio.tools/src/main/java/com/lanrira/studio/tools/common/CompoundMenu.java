package com.lanrira.studio.tools.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills several contribution items into one menu, with a separator between consecutive items and
 * none before the first or after the last.
 */
public class CompoundMenu extends ContributionItem {
	private final List<IContributionItem> items = new ArrayList<IContributionItem>();

	public CompoundMenu() {
	}

	public void addItem(IContributionItem item) {
		items.add(item);
	}

	@Override
	public void fill(Menu menu, int index) {

		int currIndex = index;
		boolean first = true;
		for (IContributionItem item : items) {
			if (first) {
				first = false;
			} else if (currIndex >= 0) {
				new MenuItem(menu, SWT.SEPARATOR, currIndex++);
			} else {
				new MenuItem(menu, SWT.SEPARATOR);
			}
			int countBefore = menu.getItemCount();
			item.fill(menu, currIndex);
			// An item may add any number of entries. The next item is therefore placed after
			// all entries this item added, not at index plus one.
			if (currIndex >= 0) {
				currIndex += menu.getItemCount() - countBefore;
			}
		}
	}
}

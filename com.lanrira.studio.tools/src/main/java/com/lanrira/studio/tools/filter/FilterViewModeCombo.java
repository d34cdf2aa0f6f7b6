package com.lanrira.studio.tools.filter;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The combo mode of the filter selector: a read-only combo of the enabled filters.
 */
class FilterViewModeCombo {

	private final FilterViewModeComboContribution contribution;

	FilterViewModeCombo(FilterSelector selector) {
		contribution = new FilterViewModeComboContribution(this, selector.getId() + ".combo", selector); //$NON-NLS-1$
	}

	void fill(ToolBar parent, int index) {
		contribution.fill(parent, index);
	}

	/**
	 * Fills the combo with the enabled filters and selects the current one.
	 */
	void refreshFiltersSelection(FilterSelector selector, Combo combo) {
		combo.removeAll();
		String selectedName = selector.getSelectedFilterName();
		List<Filter> filters = selector.getEnabledFilters();
		for (int i = 0; i < filters.size(); i++) {
			combo.add(filters.get(i).getDisplayName());
			if (filters.get(i).getDisplayName().equals(selectedName)) {
				combo.select(i);
			}
		}
		combo.setEnabled(selector.isEnabled());
	}

	/**
	 * Sets the filter chosen in the combo.
	 */
	class FilterComboSelectionHandler extends SelectionAdapter {

		private final Combo combo;
		private final FilterSelector selector;

		FilterComboSelectionHandler(Combo combo, FilterSelector selector) {
			this.combo = combo;
			this.selector = selector;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			int index = combo.getSelectionIndex();
			List<Filter> filters = selector.getEnabledFilters();
			if (index >= 0 && index < filters.size()) {
				selector.selectFilter(filters.get(index).getId());
			}
		}
	}
}

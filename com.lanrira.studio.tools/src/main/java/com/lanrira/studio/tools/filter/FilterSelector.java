package com.lanrira.studio.tools.filter;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.preferences.IPreferenceConstants;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Lets the user pick the association filter of the FiltersManager bean: in the view toolbar either
 * as a read-only combo or as a drop-down item (per view, stored under the view-mode preference), and
 * in the view menu as radio items with the mode switch and a link to the filters preference page.
 */
public class FilterSelector extends ContributionItem implements IFilterChangedListener {

	private static final String ID = "com.lanrira.studio.tools.filter.selector"; //$NON-NLS-1$
	private static final String MODE_COMBO = "Combo"; //$NON-NLS-1$
	private static final String MODE_MENU = "Menu"; //$NON-NLS-1$
	private static final String TITLE_SHOW_AS_COMBO = "Show Filter As Combo Box"; //$NON-NLS-1$
	private static final String TITLE_EDIT_FILTERS = "Edit Filters..."; //$NON-NLS-1$

	private final Log logger = LogFactory.getLog(getClass());

	private final IToolBarManager toolBarManager;
	private final IFiltersManager filtersManager;
	private final String viewModeKey;
	private final FilterViewModeCombo viewModeCombo;
	private final FilterViewModeMenu viewModeMenu;
	private IFilterChangedListener filterChangedListener = null;
	private boolean enabled = true;

	/** The toolbar widget of the current mode: a Combo or a ToolItem. */
	Widget currentModeWidget = null;

	public FilterSelector(IWorkbenchPart part, IToolBarManager toolBarManager) {
		super(ID);
		this.toolBarManager = toolBarManager;
		this.viewModeKey = IPreferenceConstants.PREF_FILTER_VIEW_MODE_PREFIX + part.getSite().getId();
		this.filtersManager = (IFiltersManager) Activator.getBean("FiltersManager"); //$NON-NLS-1$
		this.viewModeCombo = new FilterViewModeCombo(this);
		this.viewModeMenu = new FilterViewModeMenu(this);
		if (filtersManager != null) {
			filtersManager.addListener(this);
		} else {
			logger.warn("No filters manager, the filter selector stays empty");
		}
	}

	IFiltersManager getFiltersManager() {
		return filtersManager;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (currentModeWidget instanceof Control && !currentModeWidget.isDisposed()) {
			((Control) currentModeWidget).setEnabled(enabled);
		} else if (currentModeWidget instanceof ToolItem && !currentModeWidget.isDisposed()) {
			((ToolItem) currentModeWidget).setEnabled(enabled);
		}
	}

	/**
	 * The listener also gets the filter events of the manager, including the delay flag.
	 */
	public void setFilterChangedListener(IFilterChangedListener listener) {
		this.filterChangedListener = listener;
	}

	private boolean isComboMode() {
		return MODE_COMBO.equals(getPreferenceStore().getString(viewModeKey));
	}

	private IPreferenceStore getPreferenceStore() {
		return Activator.getDefault().getPreferenceStore();
	}

	/**
	 * Refilled on each toolbar update, so a mode switch shows at once.
	 */
	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public void fill(ToolBar parent, int index) {
		if (filtersManager != null) {
			if (isComboMode()) {
				viewModeCombo.fill(parent, index);
			} else {
				viewModeMenu.fill(parent, index);
			}
			setEnabled(enabled);
		}
	}

	@Override
	public void fill(Menu menu, int index) {
		if (filtersManager == null) {
			return;
		}
		fillFilterItems(menu);
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem modeItem = new MenuItem(menu, SWT.CHECK);
		modeItem.setText(TITLE_SHOW_AS_COMBO);
		modeItem.setSelection(isComboMode());
		modeItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getPreferenceStore().setValue(viewModeKey, isComboMode() ? MODE_MENU : MODE_COMBO);
				toolBarManager.markDirty();
				toolBarManager.update(true);
			}
		});
		MenuItem editItem = new MenuItem(menu, SWT.PUSH);
		editItem.setText(TITLE_EDIT_FILTERS);
		editItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(e.widget.getDisplay().getActiveShell(),
						IPreferenceConstants.PAGE_FILTERS, null, null);
				if (dialog != null) {
					dialog.open();
				}
			}
		});
	}

	/**
	 * Adds one radio item per enabled filter; the selected filter is checked.
	 */
	void fillFilterItems(Menu menu) {
		Filter selected = filtersManager.getSelectedFilter();
		for (final Filter filter : filtersManager.getEnabledFilters()) {
			MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(filter.getDisplayName());
			item.setSelection(selected != null && selected.getId() == filter.getId());
			item.setEnabled(enabled);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (((MenuItem) e.widget).getSelection()) {
						selectFilter(filter.getId());
					}
				}
			});
		}
	}

	void selectFilter(int filterId) {
		Filter selected = filtersManager.getSelectedFilter();
		if (selected == null || selected.getId() != filterId) {
			// the views hold their refresh while the selection changes; the end of the delay refreshes them
			filtersManager.setDelayFilterChanges(true);
			filtersManager.setSelectedFilter(filterId);
			filtersManager.setDelayFilterChanges(false);
		}
	}

	/**
	 * The display name of the selected filter, or "" when there is none.
	 */
	String getSelectedFilterName() {
		Filter selected = filtersManager == null ? null : filtersManager.getSelectedFilter();
		return selected == null ? "" : selected.getDisplayName(); //$NON-NLS-1$
	}

	List<Filter> getEnabledFilters() {
		return filtersManager.getEnabledFilters();
	}

	private void refreshWidget() {
		if (currentModeWidget != null && !currentModeWidget.isDisposed()) {
			if (currentModeWidget instanceof ToolItem) {
				viewModeMenu.refresh((ToolItem) currentModeWidget);
			} else {
				viewModeCombo.refreshFiltersSelection(this, (org.eclipse.swt.widgets.Combo) currentModeWidget);
			}
		}
	}

	public void selectedFilterChanged(Filter newFilter) {
		refreshWidget();
		if (filterChangedListener != null) {
			filterChangedListener.selectedFilterChanged(newFilter);
		}
	}

	public void filterListChanged() {
		refreshWidget();
		if (filterChangedListener != null) {
			filterChangedListener.filterListChanged();
		}
	}

	public void setDelayFilterChanges(boolean delay) {
		if (filterChangedListener != null) {
			filterChangedListener.setDelayFilterChanges(delay);
		}
	}

	@Override
	public void dispose() {
		if (filtersManager != null) {
			filtersManager.removeListener(this);
		}
		super.dispose();
	}
}

/*
 * Toolbar contribution that builds a read-only SWT combo for picking a filter. It attaches the
 * owner's selection handler, lets the owner fill in the filter entries and selection, and then
 * records the combo on the FilterSelector as its currentModeWidget.
 */
package com.lanrira.studio.tools.filter;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class FilterViewModeComboContribution extends ControlContribution {

	final FilterViewModeCombo owner;
	private final FilterSelector filterSelector;
	
	FilterViewModeComboContribution(FilterViewModeCombo o, String id, FilterSelector selector) {
		super(id);
		owner = o;
		this.filterSelector = selector;
	}

	@Override
	protected Control createControl(Composite parent) {		
		Combo filterCombo = new Combo(parent, SWT.READ_ONLY);
		// The handler is an inner class of the owner, so it is created through the owner instance
		// and is bound to this combo and selector.
		filterCombo.addSelectionListener(owner.new FilterComboSelectionHandler(filterCombo, filterSelector));
		owner.refreshFiltersSelection(filterSelector, filterCombo);
		filterSelector.currentModeWidget = filterCombo;
		return filterCombo;
	}

}

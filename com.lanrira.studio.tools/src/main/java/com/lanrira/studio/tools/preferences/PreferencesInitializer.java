/*
 * Registers default values for search, navigator, analysis, sync-action and tips preferences in
 * the activator's store. The navigator resource-association defaults are handed to
 * ResourceAssociationsMode. Defaults apply only to keys the user has not set, and they are what
 * the pages' Restore Defaults buttons fall back to.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initializer of the preferences.
 */
public class PreferencesInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// The default of 50 lies inside the 1 to 200 range that the search page enforces.
		store.setDefault(IPreferenceConstants.PREF_SEARCH_MAX_RESULTS, 50);
		store.setDefault(IPreferenceConstants.PREF_SEARCH_STARTUP_REINDEX, true);
		store.setDefault(IPreferenceConstants.PREF_NAVIGATOR_SHOW_SUBNODES_IN_PANE, false);
		ResourceAssociationsMode.initializeDefaultPreferences(store);
		store.setDefault(IPreferenceConstants.PREF_ANALYSIS_AUTO_ENABLE, true);
		store.setDefault(IPreferenceConstants.PREF_ANALYSIS_STARTUP_REFRESH, true);
		store.setDefault(IPreferenceConstants.PREF_ANALYSIS_REMOVE_CLOSED_PROJECTS, false);
		store.setDefault(IPreferenceConstants.PREF_SYNC_ACTION_NAV2EDIT_ID, true);
		store.setDefault(IPreferenceConstants.PREF_SYNC_ACTION_EDIT2NAV_ID, true);
		// tips
		store.setDefault(IPreferenceConstants.PREF_TIPS_ENABLE, true);
	}

}

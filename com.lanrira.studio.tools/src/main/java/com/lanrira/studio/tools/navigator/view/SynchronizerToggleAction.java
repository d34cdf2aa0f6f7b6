package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AbstractLanriraAction;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * 
 * The toggle action to enable/disable the synchronization
 */
public class SynchronizerToggleAction extends AbstractLanriraAction {

	private ISynchronizer synchronizer = null;
	private IPreferenceStore preferenceStore = null;

	/**
	 * @param synchronizer The synchronizer to toggle.
	 * @param id The action id, also used as the preference key.
	 */
	public SynchronizerToggleAction(ISynchronizer synchronizer, String id) {
		super(id, AS_CHECK_BOX);

		assert synchronizer != null;

		this.synchronizer = synchronizer;
		preferenceStore = Activator.getDefault().getPreferenceStore();

		// Restores the checked state from the preference keyed by the action id. A missing key
		// reads as false.
		setChecked(preferenceStore.getBoolean(id));
        // Only doRun passes true as the second argument; construction and enabling changes pass
        // false.
        synchronizer.setSyncEnabled(isChecked(), false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doRun() {
		synchronizer.setSyncEnabled(isChecked(), true);
		// Only a user toggle persists the state; setEnabled never writes the preference.
		preferenceStore.setValue(getId(), isChecked());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Sync is active only while the action is both checked and enabled. Disabling leaves the
		// checked state and its preference as they were.
		synchronizer.setSyncEnabled(isChecked() && isEnabled(), false);
	}

	/**
	 * Forwards the refresh command to the underlying synchronizer.
	 */
	public void refresh() {
        synchronizer.refresh();
	}
}

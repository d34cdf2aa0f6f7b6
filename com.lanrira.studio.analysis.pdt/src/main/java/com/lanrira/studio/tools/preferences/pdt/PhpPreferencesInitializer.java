/*
 * Registers true as the default for the comment-analysis flag in two places: the default-scope
 * node of the plugin bundle and the plugin's preference store. Reads through either one then see
 * the same default.
 */
package com.lanrira.studio.tools.preferences.pdt;

import com.lanrira.studio.tools.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;

public class PhpPreferencesInitializer extends AbstractPreferenceInitializer implements IPhpPreferenceConstants {
	public PhpPreferencesInitializer() {
		super();
	}

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences node = new DefaultScope().getNode(Activator.getDefault().getBundle().getSymbolicName());
		
		// The default-scope node keeps the value as the string "true", while the store below gets
		// it as a boolean.
		node.put(PREF_ANALYSIS_COMMENTS, String.valueOf(VALUE_ANALYSIS_COMMENTS_DEFAULT));
		
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PREF_ANALYSIS_COMMENTS, VALUE_ANALYSIS_COMMENTS_DEFAULT);
	}
}

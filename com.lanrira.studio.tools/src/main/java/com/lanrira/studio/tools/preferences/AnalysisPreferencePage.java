/*
 * Builds a grid-layout preference page whose check boxes read and write analysis settings in the
 * plug-in's preference store. It also adds a link to the workbench content-types page. The
 * startup-refresh check box is added only when showNoStartupRefresh allows it, which depends on a
 * JVM system property and on the stored value.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class AnalysisPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public AnalysisPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		return result;
	}

	@Override
	protected void createFieldEditors() {
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_ANALYSIS_AUTO_ENABLE, "Auto enable lanriRa on all projects", getFieldEditorParent()));
		// The check box appears when the system property is set to true, or when the stored value
		// is false. With the property unset and the value true, it is hidden and the setting
		// cannot be changed on this page.
		if (showNoStartupRefresh()) {
			addField(new BooleanFieldEditor(IPreferenceConstants.PREF_ANALYSIS_STARTUP_REFRESH, "Check for file modifications on startup", getFieldEditorParent()));
		}
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_ANALYSIS_REMOVE_CLOSED_PROJECTS, "Remove closed projects from the repository", getFieldEditorParent()));
		// The link area is not a field editor, so it takes no part in loading, defaults or
		// storing. The cast assumes the page is hosted in a workbench preference dialog.
		new PreferenceLinkArea(getFieldEditorParent(), SWT.NONE,
				"org.eclipse.ui.preferencePages.ContentTypes", "\nSee <a>''{0}''</a> for defining file types to be analyzed",
                (IWorkbenchPreferenceContainer) getContainer(),
                null);
	}

	private boolean showNoStartupRefresh() {
		boolean result = getBooleanProperty("com.lanrira.studio.tools.preferences.analysis.allowNoStartupRefresh");
		if (!result) {
			// show the option also if it's currently unchecked, so it can be turned back on.
			boolean currentValue = getPreferenceStore().getBoolean(IPreferenceConstants.PREF_ANALYSIS_STARTUP_REFRESH);
			if (!currentValue) {
				result = true;
			}
		}
		return result;
	}

	private boolean getBooleanProperty(String key) {
		boolean result = false;
		// A missing property gives false; ' TRUE ' gives true, while 'yes' or '1' give false.
		String value = System.getProperty(key);
		if ((value != null) && (value.trim().equalsIgnoreCase("true"))) {
			result = true;
		}
		return result;
	}

}

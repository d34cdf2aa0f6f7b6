/*
 * Workbench preference page with one checkbox for the PHPDoc analysis flag. The checkbox is stored
 * under PREF_ANALYSIS_COMMENTS in the plugin's preference store, and the page also has a link to
 * the Content Types page.
 */
package com.lanrira.studio.tools.preferences.pdt;

import com.lanrira.studio.tools.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class PhpAnalysisPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IPhpPreferenceConstants {
	
	public PhpAnalysisPreferencesPage() {
		super(FieldEditorPreferencePage.GRID);
		// The store is set in the constructor so that the field editors load and save their values
		// through the plugin's store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
        // not used
	}
	
	@Override
	protected void createFieldEditors() {
		BooleanFieldEditor docs = new BooleanFieldEditor(
				PREF_ANALYSIS_COMMENTS,
		        "Enable PHPDoc analysis: infer associations from comments like @return and @var",
		        getFieldEditorParent());
		addField(docs);
		
	      // Link to the Content Types preference page
	      PreferenceLinkArea contentsLink = new PreferenceLinkArea(getFieldEditorParent(), 0, "org.eclipse.ui.preferencePages.ContentTypes", "\nSee <a>''{0}''</a> for defining file types to be analyzed", (IWorkbenchPreferenceContainer) getContainer(), null);
	}

}

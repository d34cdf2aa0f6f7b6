/*
 * Builds the search preference page, with a bounded maximum-results number and a startup reindex
 * switch, both bound to the activator's store.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SearchPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public SearchPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		IntegerFieldEditor fieldEditor = new IntegerFieldEditor(IPreferenceConstants.PREF_SEARCH_MAX_RESULTS, "Maximum number of search results:", getFieldEditorParent());
		// Four characters allow typing 1000, but the range check then rejects anything outside 1
		// to 200. It shows an error and keeps the page invalid until the value is corrected.
		fieldEditor.setTextLimit(4);
		fieldEditor.setValidRange(1, 200);
		addField(fieldEditor);
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_SEARCH_STARTUP_REINDEX, "Rebuild search index on startup", getFieldEditorParent()));
	}

}

/*
 * Builds the plug-in's main preference page, a grid of field editors bound to the activator's
 * preference store. It holds the tips check box and a footer text, with both strings taken from
 * Messages.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Main preference page
 */
public class MainPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public MainPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// The tips check box defaults to checked through PreferencesInitializer.
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_TIPS_ENABLE, Messages.getString("MainPreferencePage.buttonLabelShowTips"), getFieldEditorParent())); //$NON-NLS-1$
		addField(new OutputTextFieldEditor(Messages.getString("MainPreferencePage.footer"), getFieldEditorParent())); //$NON-NLS-1$
	}

}

/*
 * Builds the navigator preference page: a title text, two radio groups that store 'true' or
 * 'false' for the relevant-items options, and a link to the workbench colors and fonts page.
 * Labels are read from Messages once, when the class initializes, into static label/value arrays
 * that the radio editors take.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Preference page for the navigator's relevant items options.
 */
public class NavigatorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public NavigatorPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
		ResourceAssociationsMode.getCurrentViewMode();
	}

	private final static String TITLE = Messages.getString("NavigatorPreferencePage.Relevant.Title");
	private final static String NO_TITLE = "";

	/**
	 * Each row pairs a shown label with the stored string. Boolean.toString gives 'true' or
	 * 'false', which the store's boolean getters read back.
	 */
	private final static String[] CONTAINED_OPTION_1 = new String[] { Messages.getString("NavigatorPreferencePage.Relevant.Contained.Opt1"), Boolean.TRUE.toString() };
	private final static String[] CONTAINED_OPTION_2 = new String[] { Messages.getString("NavigatorPreferencePage.Relevant.Contained.Opt2"), Boolean.FALSE.toString() };
	private final static String[][] CONTAINED_LABELS_VALUES = new String[][] { CONTAINED_OPTION_1, CONTAINED_OPTION_2, };

	private final static String[] GROUPED_OPTION_1 = new String[] { Messages.getString("NavigatorPreferencePage.Relevant.Grouped.Opt1"), Boolean.TRUE.toString() };
	private final static String[] GROUPED_OPTION_2 = new String[] { Messages.getString("NavigatorPreferencePage.Relevant.Grouped.Opt2"), Boolean.FALSE.toString() };
	private final static String[][] GROUPED_LABELS_VALUES = new String[][] { GROUPED_OPTION_1, GROUPED_OPTION_2, };

	@Override
	protected void createFieldEditors() {
		addField(new OutputTextFieldEditor(TITLE, getFieldEditorParent()));
		// Each radio group uses one column and a group box with an empty title. The first row maps
		// to 'true', so choosing it stores true under the key.
		addField(new RadioGroupFieldEditor(IPreferenceConstants.PREF_NAVIGATOR_RELEVANT_SHOW_ONLY_CONTAINED, NO_TITLE, 1, CONTAINED_LABELS_VALUES, getFieldEditorParent(), true));
		addField(new RadioGroupFieldEditor(IPreferenceConstants.PREF_NAVIGATOR_RELEVANT_SHOW_GROUPED, NO_TITLE, 1, GROUPED_LABELS_VALUES, getFieldEditorParent(), true));
		// The {0} in the text is filled with the target page's name. The link is not a field
		// editor, so it is neither loaded nor stored.
		new PreferenceLinkArea(getFieldEditorParent(), SWT.NONE,
				"org.eclipse.ui.preferencePages.ColorsAndFonts", "\nSee <a>''{0}''</a> (under lanriRa) for customizing the navigator appearance",
                (IWorkbenchPreferenceContainer) getContainer(),
                null);
	}

}

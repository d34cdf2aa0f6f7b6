/*
 * Builds the logging preference page, with all editors bound to the plug-in's preference store. It
 * has console and file output switches, a log directory editor, a combo for the default level and
 * one combo per logger. Levels and logger names come from the activator's LogController when the
 * page is built, so the combos show the loggers that exist at that moment. Field editors appear in
 * the order they are added, so the call order in createFieldEditors fixes the page layout.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.LogController;

import java.io.File;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences page for defining logging level.
 */
public class LoggingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public LoggingPreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// some intro...
		addField(new OutputTextFieldEditor(Messages.getString("LoggingPreferencePage.intro"), getFieldEditorParent())); //$NON-NLS-1$
		createOutputControls();
		createLogCombos();
		addField(new OutputTextFieldEditor(Messages.getString("LoggingPreferencePage.notes"), getFieldEditorParent())); //$NON-NLS-1$
	}

	private void createOutputControls() {
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_LOGGING_OUTPUT_STDOUT, Messages.getString("LoggingPreferencePage.sendOutputContole"), getFieldEditorParent())); //$NON-NLS-1$
		addField(new BooleanFieldEditor(IPreferenceConstants.PREF_LOGGING_OUTPUT_FILE, Messages.getString("LoggingPreferencePage.sendOutputFile"), getFieldEditorParent())); //$NON-NLS-1$
		addField(new DirectoryFieldEditor(IPreferenceConstants.PREF_LOGGING_OUTPUT_FILE_LOCATION, Messages.getString("LoggingPreferencePage.sendOutputFileLocation"), getFieldEditorParent()) { //$NON-NLS-1$
			@Override
			protected boolean doCheckState() {
				// Blank text is accepted only when the editor allows empty strings. Otherwise the
				// trimmed text must equal what File makes of it as an absolute path, so 'logs'
				// fails while an absolute directory path passes.
				String fileName = getTextControl().getText();
				fileName = fileName.trim();
				if (fileName.length() == 0 && isEmptyStringAllowed()) {
					return true;
				}
				File file = new File(fileName);
				return file.getAbsolutePath().equals(fileName);
			}
		});
		addField(new OutputTextFieldEditor("", getFieldEditorParent())); //$NON-NLS-1$
	}

	/**
	 * Creates combo for the default log level and combos for each of the lanriRa loggers
	 */
	private void createLogCombos() {
		// collect all logs
		LogController logController = Activator.getDefault().getLogController();
		List<String> logLevels = logController.getLogLevels();
		String[] logNames = logController.getLogNames();
		// loop through all levels
		String[][] entryNamesAndValues = new String[logLevels.size()][2];
		// Each level serves as both the shown label and the stored value, so the stored preference
		// is the level text itself.
		int i = 0;
		for (String level : logLevels) {
			entryNamesAndValues[i][0] = level;
			entryNamesAndValues[i][1] = level;
			i++;
		}
		addField(new ComboFieldEditor(IPreferenceConstants.PREF_LOGGING_DEFAULT_LEVEL, Messages.getString("LoggingPreferencePage.defaultLogLevel"), entryNamesAndValues, getFieldEditorParent())); //$NON-NLS-1$
		addField(new OutputTextFieldEditor(Messages.getString("LoggingPreferencePage.levelsIntro"), getFieldEditorParent())); //$NON-NLS-1$
		for (String logName : logNames) {
			// Only the label swaps hyphens for spaces, and the key keeps the raw name. For
			// example, 'index-builder' is stored under the logger prefix plus 'index-builder' but
			// shown as 'index builder'.
			String logDisplayName = logName.replace('-', ' ');
			addField(new ComboFieldEditor(IPreferenceConstants.PREF_LOGGING_LOGGER_PREFIX + logName, logDisplayName, entryNamesAndValues, getFieldEditorParent()));
		}
	}

}

/*
 * Tests that the lanriRa preference pages open in the workbench preference dialog, and that the
 * navigator page writes a radio choice to the tools plug-in's store and later restores the
 * default. Each test opens a non-blocking dialog inside Ui.sync, works on its selected page and
 * closes the dialog in a finally block, so a failed assertion leaves no dialog open. The page is
 * driven as a user would drive it: a button is found by its label, selected and sent a Selection
 * event, and then performOk commits it.
 */
package com.lanrira.studio.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.preferences.IPreferenceConstants;
import com.lanrira.studio.tools.preferences.Messages;

/** The lanriRa preference pages in the workbench's preference dialog. */
public class PreferencePageTest {

	/**
	 * Passed both as the page to select and as the only page the dialog lists.
	 */
	private static final String PAGE = "com.lanrira.studio.tools.preferences.NavigatorPreferencePage";

	private static final String KEY = IPreferenceConstants.PREF_NAVIGATOR_RELEVANT_SHOW_ONLY_CONTAINED;

	@Test
	public void theNavigatorPageStoresAChoiceAndRestoresTheDefault() throws Exception {
		final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// The value opposite to the default is chosen, so the later isDefault check proves a
		// restore. For example, a default of false gives true.
		final boolean other = !store.getDefaultBoolean(KEY);
		ToolsFixture.closeDialogs();
		Ui.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), PAGE, new String[] {PAGE}, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				PreferencePage page = (PreferencePage) dialog.getSelectedPage();
				// Picks the option label that matches the value in other.
				Button choice = find(page.getControl(), Messages.getString(other
					? "NavigatorPreferencePage.Relevant.Contained.Opt1" : "NavigatorPreferencePage.Relevant.Contained.Opt2"));
				// setSelection neither clears the other radio buttons nor sends an event, so every
				// sibling is set by hand. The cast requires that each sibling is a Button.
				for (Control sibling : choice.getParent().getChildren()) {
					((Button) sibling).setSelection(sibling == choice);
				}
				// Notifies the page's listeners of the selection that was set without an event.
				choice.notifyListeners(SWT.Selection, null);
				assertTrue(page.performOk());
				assertEquals(other, store.getBoolean(KEY));
				// performDefaults is protected on PreferencePage, so it is called by name.
				ToolsFixture.call(page, "performDefaults");
				assertTrue(page.performOk());
				assertTrue(store.isDefault(KEY));
			} finally {
				dialog.close();
			}
			return null;
		});
	}

	// every lanriRa page opens in the workbench's preference dialog and is valid with the stored values
	@Test
	public void everyPageOpens() throws Exception {
		ToolsFixture.closeDialogs();
		for (String name : new String[] {"Main", "Analysis", "Navigator", "Filters", "Search", "Logging"}) {
			// For example, "Filters" gives
			// com.lanrira.studio.tools.preferences.FiltersPreferencePage.
			final String id = "com.lanrira.studio.tools.preferences." + name + "PreferencePage";
			Ui.sync(() -> {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), id, null, null);
				dialog.setBlockOnOpen(false);
				dialog.open();
				try {
					PreferencePage page = (PreferencePage) dialog.getSelectedPage();
					// The page id is expected to equal the implementing class name.
					assertTrue(id, page.getClass().getName().equals(id) && page.getControl() != null && page.isValid());
				} finally {
					dialog.close();
				}
				return null;
			});
		}
	}

	/**
	 * Searches depth first and returns the first Button whose text matches exactly, or null if
	 * none does. Controls that are not Composites have no children to search.
	 */
	private static Button find(Control control, String text) {
		if (control instanceof Button && text.equals(((Button) control).getText())) {
			return (Button) control;
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Button found = find(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}

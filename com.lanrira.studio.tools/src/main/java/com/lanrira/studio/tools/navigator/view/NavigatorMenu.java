/*
 * Contributes two entries to the navigator view menu: a check item that toggles whether
 * associations are shown hierarchically, and a push item that opens the navigator preference page.
 * The toggle state lives in a static field shared by all instances, loaded once from the plug-in
 * preference store and written back on every toggle. Other code reads it through the static
 * getter.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class NavigatorMenu extends ContributionItem {

	private static final String TITLE_SHOW_SUB_NODES_HIERARCHICALY = "Show Associations Hierarchicaly"; //$NON-NLS-1$

	private static final String TITLE_NAVIGATOR_PREFERENCES = "Navigator Preferences..."; //$NON-NLS-1$

	/**
	 * Shared by all instances and read from the preference store only by the first constructor
	 * call; it stays null until then, and isShowSubNodesInPane returns that null as is.
	 */
	private static Boolean showSubNodesInPane = null;

	private IPreferenceStore preferenceStore = null;

	public NavigatorMenu(NavigatorViewPart navigatorViewPart) {
		this.preferenceStore = Activator.getDefault().getPreferenceStore();
		initValues();
	}

	private void initValues() {
		if (showSubNodesInPane == null) {
			showSubNodesInPane = Boolean.valueOf(this.preferenceStore
					.getBoolean("com.lanrira.studio.tools.navigator.showSubNodesInPane")); //$NON-NLS-1$
		}
	}

	public static Boolean isShowSubNodesInPane() {
		return showSubNodesInPane;
	}

	@Override
	public void fill(final Menu menu, int index) {
		// MenuItems created this way are appended at the end of the menu; the index argument is
		// not used.
		addToggleSubNodesInPaneItem(menu);
		addNavigatorPreferencesItem(menu);
	}

	private void addToggleSubNodesInPaneItem(final Menu menu) {
		MenuItem toggleSubNodesInPaneItem = new MenuItem(menu, SWT.CHECK);
		toggleSubNodesInPaneItem.setText(TITLE_SHOW_SUB_NODES_HIERARCHICALY);
		// The check mark shows the cached value at the time the menu is filled.
		toggleSubNodesInPaneItem.setSelection(showSubNodesInPane.booleanValue());
		toggleSubNodesInPaneItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				toggleSubNodesInPane();
			}
		});
	}

	private void toggleSubNodesInPane() {
		// The cached flag and the stored preference are updated together, so later menus and
		// callers of isShowSubNodesInPane see the new value.
		showSubNodesInPane = Boolean.valueOf(!showSubNodesInPane.booleanValue());
		preferenceStore.setValue("com.lanrira.studio.tools.navigator.showSubNodesInPane", //$NON-NLS-1$
				showSubNodesInPane.booleanValue());
	}

	private void addNavigatorPreferencesItem(final Menu menu) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(TITLE_NAVIGATOR_PREFERENCES);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Open preference pages for the Navigator Viewer.
				try {
					// The dialog opens only when the display has an active shell and
					// PreferencesUtil returns a dialog; otherwise the selection does nothing.
					Shell shellFocus = event.widget.getDisplay()
							.getActiveShell();
					if (shellFocus != null) {
						PreferenceDialog preferencesDlg = PreferencesUtil
								.createPreferenceDialogOn(
										shellFocus,
										"com.lanrira.studio.tools.preferences.NavigatorPreferencePage", //$NON-NLS-1$
										null, null);
						if (preferencesDlg != null) {
							preferencesDlg.open();
						}
					}
				} catch (Throwable e) {
					// Report this exception to the user and the error log
					StatusManager.getManager().handle(
							new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(),
									"Unable to open the Navigator preferences.", e), //$NON-NLS-1$
							StatusManager.SHOW | StatusManager.LOG);
				}
			}
		});
	}
}

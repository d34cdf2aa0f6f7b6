package com.lanrira.studio.tools.actions.pdt;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class PhpAnalysisPreferencesAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window = null;

	/**
	 * Opens the PHP analysis preference page.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// If init was never called, fall back to the active window and cache it for later runs.
		if (window==null){
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench!=null){
				window = workbench.getActiveWorkbenchWindow();
			}
		}
		
		// With no window or shell nothing is opened and nothing is reported.
		if (window!=null){
			Shell shell = window.getShell();
			if (shell!=null){
				// The id must match the registered analysis preference page; a null dialog is
				// ignored.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, "com.lanrira.studio.tools.preferences.pdt.analysis", null, null);
				if (dialog!=null){
					dialog.open();
				}
			}
		}
	}

	/**
	 * Selection in the desktop has been changed.
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * We will cache window object in order to be able to provide parent shell for the preference dialog.
	 * 
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}

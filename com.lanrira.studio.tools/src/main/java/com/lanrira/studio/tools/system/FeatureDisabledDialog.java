/*
 * Reports that a feature is disabled, either as a modal error message with one default OK button
 * or as read-only, wrapping multi-line text placed in a given composite.
 */
package com.lanrira.studio.tools.system;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class FeatureDisabledDialog extends MessageDialog {

	public FeatureDisabledDialog() {
		// The parent shell comes from the workbench's active window, so one must be active when
		// the dialog is constructed.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				SystemInfoStrings.FeatureDisabled_Title, 
				null, 
				SystemInfoStrings.FeatureDisabled_Message,
				MessageDialog.ERROR,
				new String[] {IDialogConstants.OK_LABEL}, 
				0);
	}

	public static void show(){
		new FeatureDisabledDialog().open();
	}
    public static void showInComposite(Composite parent){
		Text text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setText(SystemInfoStrings.FeatureDisabled_Message);
    }

}

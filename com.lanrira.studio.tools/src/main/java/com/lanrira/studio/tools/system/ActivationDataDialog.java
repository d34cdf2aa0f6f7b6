/*
 * Shows the data-privacy HTML page in a 600 by 450 browser dialog whose only button is a default
 * OK; the activation dialog's privacy link opens it.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.tools.control.AbstractBrowserDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class ActivationDataDialog extends AbstractBrowserDialog {

	protected ActivationDataDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected String getDialogTitle() {
		return SystemInfoStrings.ActivationDataDialog_Title;
	}

	@Override
	protected String getHtmlFilename() {
		return "data-privacy.html";
	}
	@Override
	protected Point getBrowserSize(){
		return new Point(600, 450); 
	}
	
	/**
	 * Only OK is offered, so the page can just be acknowledged and closed.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
	}
}

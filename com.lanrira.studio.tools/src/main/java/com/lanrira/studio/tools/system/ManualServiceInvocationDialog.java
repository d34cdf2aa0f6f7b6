/*
 * Modal dialog with only an OK button, showing instructions above a read-only, wrapping text field
 * that holds the given URL so the user can select and copy it. createDialogArea strips the default
 * margins and spacing and builds a forms-toolkit Form in createContent. close() disposes that
 * toolkit. The button bar and its parent are painted white.
 */
package com.lanrira.studio.tools.system;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ManualServiceInvocationDialog extends Dialog {

	/**
	 * Created in createContent and disposed and reset to null in close, so a repeated close does
	 * not dispose it twice.
	 */
	private FormToolkit toolkit = null; 
	private final String url;
	
	protected ManualServiceInvocationDialog(Shell parentShell, String url) {
		super(parentShell);
		this.url = url;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText(SystemInfoStrings.ManualInvoke_Title);
		Composite outer = (Composite) super.createDialogArea(parent);
		// The cast relies on the default dialog area using a GridLayout; zeroing every margin lets
		// the form reach the edges.
		GridLayout layout = (GridLayout) outer.getLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		outer.setLayoutData(new GridData(GridData.FILL_BOTH));
		createContent(outer);
		return outer;
	}
	
	private void createContent(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 15;
		layout.verticalSpacing = 20;
		layout.marginBottom = 10;
		layout.marginHeight = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.marginWidth = 10;
		form.getBody().setLayout(layout);
		toolkit.paintBordersFor(form.getBody());
		Label instructions = toolkit.createLabel(form.getBody(), SystemInfoStrings.ManualInvoke_Message, SWT.WRAP);
		GridData labelGD = new GridData(GridData.FILL_BOTH);
		// The width hint gives the wrapping label a bounded width; without it the preferred width
		// would be that of a single unwrapped line.
		labelGD.widthHint = 500;
		labelGD.horizontalSpan = 2;
		instructions.setLayoutData(labelGD);
		// READ_ONLY keeps the URL selectable for copying but not editable.
		Text urlOutput = toolkit.createText(form.getBody(), url, SWT.WRAP | SWT.READ_ONLY);
		GridData textGD = new GridData(GridData.FILL_BOTH);
		textGD.widthHint = 500;
		textGD.horizontalSpan = 2;
		urlOutput.setLayoutData(textGD);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK is created, so there is no Cancel button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}	
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control result = super.createButtonBar(parent);
		// Both the bar and its parent composite are set to the system white.
		Color white = result.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		result.setBackground(white);
		parent.setBackground(white);
		return result;
	}
	
	@Override
	public boolean close() {
		// The toolkit is disposed after the shell has closed.
		boolean closed = super.close();
		if (toolkit != null) {
			toolkit.dispose();
			toolkit = null;
		}
		return closed;
	}
	
}

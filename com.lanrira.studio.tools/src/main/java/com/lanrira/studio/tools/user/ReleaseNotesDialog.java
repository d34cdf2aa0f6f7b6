package com.lanrira.studio.tools.user;

import com.lanrira.studio.tools.control.AbstractBrowserDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Browser dialog showing release-notes.html. It keeps no state and has only a Close button.
 */
public class ReleaseNotesDialog extends AbstractBrowserDialog
{
	
	/** The name of the HTML source to be displayed. */
	private static final String LABEL_FILENAME
		= "release-notes.html";
	
	/** The title of the dialog. */
	private static final String LABEL_DIALOG_TITLE
		= "lanriRa Release Notes";
	
	
	
	
	// ************************************************************************
	// Constructors													[HEADING]
	// ************************************************************************
	
	/**
	 * Creates the dialog.
	 * @param parentShell the parent's shell
	 */
	protected ReleaseNotesDialog(Shell parentShell)
	{
		super(parentShell);
	}
	
	
	
	
	// ************************************************************************
	// Public methods												[HEADING]
	// ************************************************************************
	
	/**
	 * Creates a dialog with default parent and opens it.
	 * @return the dialog return code
	 */
	public static int openDefault()
	{
		int result = 0;
		
		// Needs the UI thread and an active workbench window. Otherwise getActiveWorkbenchWindow()
		// returns null and this line throws.
		ReleaseNotesDialog dialog = new ReleaseNotesDialog(PlatformUI
			.getWorkbench().getActiveWorkbenchWindow().getShell());
		result = dialog.open();
		
		return result;
	}
	
	
	
	
	// ************************************************************************
	// Superclass overrides												[HEADING]
	// ************************************************************************
	
	/** Creates the buttons. */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Close carries OK_ID, so open() returns OK when it is used.
		createButton(parent, IDialogConstants.OK_ID,
			IDialogConstants.CLOSE_LABEL, true);
	}
	
	/**{@inheritDoc}*/
	@Override
	protected Point getBrowserSize()
	{
		return new Point(624, 540);
	}
	
	/**{@inheritDoc}*/
	@Override
	protected String getDialogTitle()
	{
		return LABEL_DIALOG_TITLE;
	}
	
	/**{@inheritDoc}*/
	@Override
	protected String getHtmlFilename()
	{
		return LABEL_FILENAME;
	}
}

/*
 * Shows the bundled feedback.html page in an 800 by 550 browser dialog with a single Close button.
 * AbstractBrowserDialog builds the dialog and asks this class for the page name, the title and the
 * browser size. The static openDefault creates the dialog under the active workbench window and
 * returns the code from open(). After the dialog area is built, a listener repaints the browser
 * each time a mouse button is released over it.
 */
package com.lanrira.studio.tools.user;

import com.lanrira.studio.tools.control.AbstractBrowserDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class FeedbackDialog extends AbstractBrowserDialog
{
	
	/** The name of the HTML source to be displayed. */
	private static final String LABEL_FILENAME
		= "feedback.html";
	
	/** The title of the dialog. */
	private static final String LABEL_DIALOG_TITLE
		= "lanriRa Feedback: Powered By Get Satisfaction";
	
	
	
	
	// ************************************************************************
	// Constructors													[HEADING]
	// ************************************************************************
	
	/**
	 * Creates the dialog.
	 * @param parentShell the parent's shell
	 */
	protected FeedbackDialog(Shell parentShell)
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
		
		// getActiveWorkbenchWindow() gives null off the UI thread or when no window is active, so
		// this call must run on the UI thread while a workbench window is open.
		FeedbackDialog dialog = new FeedbackDialog(PlatformUI
			.getWorkbench().getActiveWorkbenchWindow().getShell());
		result = dialog.open();
		
		return result;
	}
	
	
	
	
	// ************************************************************************
	// Getters / Setters											[HEADING]
	// ************************************************************************
	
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
	
	
	
	
	// ************************************************************************
	// Superclass overrides												[HEADING]
	// ************************************************************************
	
	/** Creates the buttons. */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Uses OK_ID with the Close label, so closing with this button goes through the standard
		// OK path and open() returns the OK code.
		createButton(parent, IDialogConstants.OK_ID,
			IDialogConstants.CLOSE_LABEL, true);
	}
	
	/**{@inheritDoc}*/
	@Override
	protected Point getBrowserSize()
	{
		return new Point(800, 550);
	}
	
	/**{@inheritDoc}*/
	@Override
	protected Control createDialogArea( Composite parent )
	{
		// The superclass builds the area first, which is why getBrowser() can be asked here; the
		// null check skips the listener when no browser was created.
		Control result = super.createDialogArea(parent);
		Browser currBrowser = getBrowser();
		if(currBrowser != null)
			currBrowser.addMouseListener(new MouseListener()
			{
				public void mouseDoubleClick(MouseEvent e)
				{
				}
				
				public void mouseDown(MouseEvent e)
				{
				}
				
				// e.widget is the browser the listener was added to, so the cast holds, and each
				// mouse release forces a full repaint of it.
				public void mouseUp(MouseEvent e)
				{
					((Browser)e.widget).redraw();
				}
			});
		
		return result;
	}
}

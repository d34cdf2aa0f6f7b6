/*
 * Shows the bundled getting-started.html welcome page, with key bindings filled into the template.
 * Links in the page that end in "welcome", "welcome?" or "welcome?analyze=" do not leave the
 * dialog; they only set the autoEnableAnalysis flag, which starts as true. Any other non-empty
 * link goes to the superclass. The flag is written to the preference store only in close(),
 * together with dontShowWelcome set to true, and the analysis coordinator is then told to refresh
 * the workspace. Choices made in the page therefore take effect only once the dialog closes.
 */
package com.lanrira.studio.tools.user;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AssistanceUtils;
import com.lanrira.studio.tools.control.AbstractBrowserDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class GettingStartedDialog extends AbstractBrowserDialog
{
	
	/** The name of the HTML source to be displayed. */
	private static final String LABEL_FILENAME
		= "getting-started.html";
	
	/** The title of the dialog. */
	private static final String LABEL_DIALOG_TITLE
		= "Welcome to lanriRa";
	
	
	
	
	// ************************************************************************
	// Fields														[HEADING]
	// ************************************************************************
	
	/** The value of the analysis.autoEnable configuration option. */
	private boolean autoEnableAnalysis = true;
	
	
	
	
	// ************************************************************************
	// Constructors													[HEADING]
	// ************************************************************************
	
	/**
	 * Creates the dialog.
	 * @param parentShell the parent's shell
	 */
	protected GettingStartedDialog(Shell parentShell)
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
		// this call needs the UI thread and an open workbench window.
		GettingStartedDialog dialog = new GettingStartedDialog(PlatformUI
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
	public boolean close()
	{
		// The preference writes and the refresh below run whatever super.close() returns.
		boolean result = super.close();
		
		logger.info("lanriRa welcome dialog dismissed, setting analysis."
			+ "autoEnable to: " + autoEnableAnalysis);
		
		IPreferenceStore preferenceStore = Activator.getDefault()
			.getPreferenceStore();
		// Written as true on every close, whether the user left through the button or the window
		// frame.
		preferenceStore.setValue("com.lanrira.studio.tools.user.dontShowWelcome"
				, true);
		// Stores the flag as the page links last set it, or true if no link was clicked.
		preferenceStore.setValue(
			"com.lanrira.studio.tools.analysis.autoEnable"
			, autoEnableAnalysis);
		// Runs after both preference writes, so the new autoEnable value is already stored when
		// the refresh starts.
		Activator.getAnalysisCoordinator().refreshWorkspace();
		
		return result;
	}
	
	/**{@inheritDoc}*/
	@Override
	protected void openLinkInExternalBrowser(String location)
	{
		try
		{
			// A null or empty location changes nothing and is only logged below.
			if(location != null)
			{
				if(location.length() > 0)
				{
					// Each of the three suffixes is distinct, because "welcome?analyze=" does not
					// end in "welcome?". For example, ".../welcome?analyze=" sets false and
					// ".../welcome?" sets true. A bare ".../welcome" flips the flag, so two clicks
					// take it from true to false and back to true.
					if(location.endsWith("welcome?analyze="))
						autoEnableAnalysis = false;
					else if(location.endsWith("welcome?"))
						autoEnableAnalysis = true;
					else if(location.endsWith("welcome"))
						autoEnableAnalysis = !autoEnableAnalysis;
					else
						super.openLinkInExternalBrowser(location);
				}
			}
			
			logger.trace("openLinkInExternalBrowser, location: " + location
				+ ", autoEnableAnalysis: " + autoEnableAnalysis);
		}
		catch(Throwable t)
		{
			// Any Throwable, including one from the superclass's external browser call, is logged
			// and not rethrown.
			logger.info("Failed to handle location: " + location, t);
		}
	}
	
	/**{@inheritDoc}*/
	@Override
	protected String fillHtmlTemplate(String htmlBefore)
	{
		String result = super.fillHtmlTemplate(htmlBefore);
		// Key bindings are filled into the output of the superclass substitution, not into the raw
		// template.
		result = AssistanceUtils.fillKeyBindings(result);
		return result;
	}
}

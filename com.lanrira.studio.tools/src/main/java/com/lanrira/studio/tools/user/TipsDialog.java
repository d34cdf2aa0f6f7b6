package com.lanrira.studio.tools.user;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.AbstractBrowserDialog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** Dialog that displays a short tip to the user. */
public class TipsDialog extends AbstractBrowserDialog
{
	
	/** The object used for logging. */
	private static final Log logger = LogFactory.getLog(TipsDialog.class);
	
	/** The delimiter used for shown tips. */
	private static final String SHOWN_TIP_DELIMITER = ";";
	
	/** The string used to indicate where the tip text should be inserted. */
	private static final String TIP_HTML_PLACEHOLDER = "$tip$";
	
	/** The name of the HTML source to be displayed. */
	private static final String LABEL_FILENAME
		= "tips.html";
	
	/** The title of the dialog. */
	private static final String LABEL_DIALOG_TITLE
		= "lanriRa Tip Of The Day";
	
	/** The label of the Next button. */
	private static final String LABEL_BUTTON_NEXT = "Next Tip";
	
	/** The label of the Enable button. */
	private static final String LABEL_BUTTON_ENABLE
		= "Show Tips At Startup";
	
	/** The id of the Next button. */
	private static final int BUTTON_ID_NEXT = 8;
	
	/** The resource bundle containing the tips. */
	private static final ResourceBundle TIPS_RESOURCE_BUNDLE
		= ResourceBundle.getBundle("com.lanrira.studio.tools.user.tips");
	
	
	
	
	// ************************************************************************
	// Fields														[HEADING]
	// ************************************************************************
	
	/** The list of all existing tips. */
	private static List<String> allTips = null;
	
	/** The already shown tips. */
	private static Set<String> shownTips = null;
	
	
	
	
	// ************************************************************************
	// Constructors													[HEADING]
	// ************************************************************************
	
	/**
	 * Creates the dialog.
	 * @param parentShell the parent's shell
	 */
	protected TipsDialog(Shell parentShell)
	{
		super(parentShell);
	}
	
	
	
	
	// ************************************************************************
	// Public methods												[HEADING]
	// ************************************************************************
	
	/** Returns true if the dialog should be shown to the user. */
	public static boolean shouldShow()
	{
		boolean result = true;
		
		// First check the tips.enable preference
		result = getTipsEnabled();
		
		if(logger.isTraceEnabled())
			logger.trace("TipsDialog - shouldShow - tips enabled? " + result);
		
		// The tips might all be missing, in which case there is
		// nothing to show.
		if(result)
		{
			if(getAllTips().isEmpty())
			{
				result = false;
				
				if(logger.isTraceEnabled())
					logger.trace("No tips files found, not showing tips");
			}
		}
		
		return result;
	}
	
	/** Returns the value of the tips.enable preference. */
	private static boolean getTipsEnabled()
	{
		boolean result = true;
		
		IPreferenceStore preferenceStore = Activator.getDefault()
			.getPreferenceStore();
		result = preferenceStore
			.getBoolean("com.lanrira.studio.tools.tips.enable");
		
		return result;
	}
	
	/**
	 * Creates a tips dialog with default parent and opens it.
	 * @return the dialog return code
	 */
	public static int openDefault()
	{
		int result = 0;
		
		TipsDialog dialog = new TipsDialog(PlatformUI
			.getWorkbench().getActiveWorkbenchWindow().getShell());
		result = dialog.open();
		
		return result;
	}
	
	
	
	
	// ************************************************************************
	// Superclass overrides												[HEADING]
	// ************************************************************************
	
	/** Creates the dialog area. */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The cast relies on the base class returning a Composite.
		Composite mainComposite = (Composite)super.createDialogArea(parent);
		
		// Show the "show tips at startup" checkbox
		createShowCheckbox(mainComposite);
		
		// Write the time the dialog was last shown
		IPreferenceStore preferenceStore = Activator.getDefault()
			.getPreferenceStore();
		// Stored as milliseconds since the epoch each time the dialog area is built.
		preferenceStore.setValue("com.lanrira.studio.tools.tips.lastShown"
			, System.currentTimeMillis());
		
		return mainComposite;
	}
	
	/** Displays the "show tips at startup" button. */
	private void createShowCheckbox(Composite parent)
	{
		// Retrieve some control attributes
		Color white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		
		// Create the control container
		Composite buttonContainer = new Composite(parent, SWT.NONE);
		{
			// Setup the grid layout
			GridLayout layout = new GridLayout();
			{
				layout.numColumns = 2;
			}
			buttonContainer.setLayout(layout);
			
			// Change layout options
			GridData containerGridData = new GridData(
				GridData.FILL_BOTH);
			buttonContainer.setLayoutData(containerGridData);
			buttonContainer.setBackground(white);
			
			// Create a spacing
			Label spacer = new Label(buttonContainer, SWT.NONE);
			GridData spacerLayoutData = new GridData(
					GridData.HORIZONTAL_ALIGN_BEGINNING);
			{
				spacerLayoutData.widthHint = 20;
			}
			spacer.setLayoutData(spacerLayoutData);
			spacer.setBackground(white);
				
			// Create the tips enable button
			final Button enableTips = new Button(buttonContainer, SWT.CHECK);
			{
				// Change layout options
				GridData buttonGridData = new GridData(
					GridData.FILL_BOTH);
				enableTips.setLayoutData(buttonGridData);
				enableTips.setBackground(white);
				
				// Set button data
				enableTips.setText(LABEL_BUTTON_ENABLE);
				enableTips.setSelection(getTipsEnabled());
				enableTips.addSelectionListener(new SelectionListener()
				{
					public void widgetDefaultSelected(SelectionEvent e)
					{
						
					}
					
					public void widgetSelected(SelectionEvent e)
					{
						boolean selection = enableTips.getSelection();
						IPreferenceStore preferenceStore = Activator
								.getDefault().getPreferenceStore();
						// Written as soon as the box is toggled, not when the dialog closes.
						preferenceStore.setValue("com.lanrira.studio.tools.tips.enable", selection);
					}
				});
			}
		}
	}
	
	/** Creates the buttons. */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Both buttons request default status. The later Close button ends up as the shell's
		// default.
		createButton(parent, BUTTON_ID_NEXT, LABEL_BUTTON_NEXT, true);
		createButton(parent, IDialogConstants.OK_ID,
			IDialogConstants.CLOSE_LABEL, true);
	}
	
	/**{@inheritDoc}*/
	@Override
	protected void buttonPressed(int buttonId)
	{
		switch(buttonId)
		{
			case BUTTON_ID_NEXT:
			{
				// Next keeps the dialog open. Other ids, including Close's OK_ID, get the default
				// handling.
				refreshBrowserContents();
				break;
			}
			default:
			{
				super.buttonPressed(buttonId);
				break;
			}
		}
	}
	
	/**{@inheritDoc}*/
	@Override
	protected Point getBrowserSize()
	{
		return new Point(624, 380);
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
	
	/**{@inheritDoc}*/
	@Override
	protected String fillHtmlTemplate(String htmlBefore)
	{
		String result = super.fillHtmlTemplate(htmlBefore);
		String nextTip = getNextTip();
		// Every fill consumes one tip and marks it shown, so each refresh advances to the next
		// tip.
		result = result.replace(TIP_HTML_PLACEHOLDER, nextTip);
		return result;
	}
	
	
	
	
	// ************************************************************************
	// Private methods												[HEADING]
	// ************************************************************************
	
	/** Returns the text of the next tip that should be shown. */
	private String getNextTip()
	{
		String result = null;
		
		try
		{
			String tipName = getAndMarkNextUnshownTipName();
			if(logger.isTraceEnabled())
				logger.trace("Showing tip: " + tipName);
			result = TIPS_RESOURCE_BUNDLE.getString(tipName);
		}
		catch(Throwable t)
		{
			logger.warn("Failed to read tip file", t);
		}
		
		// An empty string keeps the replace in fillHtmlTemplate from receiving null. The
		// placeholder is then simply removed.
		if(result == null)
			result = new String();
		
		return result;
	}
	
	/**
	 * Returns the name of the first tips that was not yet
	 * shown to the user and marks it as shown.
	 */
	private String getAndMarkNextUnshownTipName()
	{
		String result = null;
		
		List<String> allTips = getAllTips();
		Set<String> shownTips = getShownTips();
		// shownTips may hold names that are no longer bundle keys, so the counts alone don't prove
		// a tip is unshown. If the loop finds none, the reset below runs instead.
		if(allTips.size() > shownTips.size())
		{
			for(String currTip : allTips)
			{
				if(!shownTips.contains(currTip))
				{
					result = currTip;
					break;
				}
			}
		}
		
		if(result == null)
		{
			if(logger.isTraceEnabled())
				logger.trace("All tips shown, starting over");
			shownTips.clear();
			
			// Fails if there are no tips at all; the caller handles that.
			result = allTips.get(0);
		}
		assert result != null;
		
		// Marking and persisting happen on every pick, so the next dialog, even in a later
		// session, continues where this one stopped.
		shownTips.add(result);
		writeShownTips();
		
		return result;
	}
	
	/** Returns all existing tips. */
	private static List<String> getAllTips()
	{
		// Built once and kept static, so every dialog in the session shares one order. An empty
		// list is cached too and never rebuilt.
		if(allTips == null)
			allTips = doGetAllTips();
		assert allTips != null;
		
		return allTips;
	}
	
	/** Returns all existing tips. */
	private static List<String> doGetAllTips()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		try
		{
			Enumeration<String> entries = TIPS_RESOURCE_BUNDLE.getKeys();
			if(entries != null)
			{
				while(entries.hasMoreElements())
				{
					String nextElement = entries.nextElement();
					
					// Randomly shuffle keys
					int position = 0;
					// Inserts each key at a random index from 0 to size. For example, with 3
					// keys already stored, (int)(random * 4) gives 0, 1, 2 or 3. The order is
					// fixed for the whole session because getAllTips caches the list.
					if(!result.isEmpty())
						position = (int)(Math.random()
							* (result.size() + 1));
					result.add(position, nextElement);
				}
			}
		}
		catch(Throwable t)
		{
			logger.warn("Failed to get tip files URLs", t);
		}
		
		return result;
	}
	
	/** Returns the already shown tips. */
	private static Set<String> getShownTips()
	{
		// Read from preferences only once. After that the in-memory set is authoritative, and each
		// change is written back.
		if(shownTips == null)
			shownTips = readShownTips();
		assert shownTips != null;
		
		return shownTips;
	}
	
	/** Returns the already shown tips. */
	private static Set<String> readShownTips()
	{
		Set<String> result = new HashSet<String>();
		
		IPreferenceStore preferenceStore = Activator.getDefault()
			.getPreferenceStore();
		String shownString = preferenceStore
			.getString("com.lanrira.studio.tools.tips.shown");
		if(shownString != null)
		{
			// Names are split on ";" and StringTokenizer drops empty tokens, so an empty
			// preference yields an empty set. Tip keys must not contain ";".
			StringTokenizer st = new StringTokenizer(shownString
				, SHOWN_TIP_DELIMITER);
			while(st.hasMoreTokens())
			{
				String currName = st.nextToken();
				result.add(currName);
			}
		}
		
		return result;
	}
	
	/** Writes the shown tips to the persistent store. */
	private static void writeShownTips()
	{
		if(shownTips != null)
		{
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			
			// HashSet iteration order is arbitrary. Only membership matters when the string is
			// read back.
			for(String currTip : shownTips)
			{
				if(first)
					first = false;
				else
					sb.append(SHOWN_TIP_DELIMITER);
				sb.append(currTip);
			}
			
			IPreferenceStore preferenceStore = Activator.getDefault()
				.getPreferenceStore();
			preferenceStore.setValue("com.lanrira.studio.tools.tips.shown"
				, sb.toString());
		}
	}
}

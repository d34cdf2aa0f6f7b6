/*
 * Builds a workbench preference page for editing named filters, each of which switches
 * presentation groups on or off. init fetches the filters manager bean and its groups.
 * createContents lays out a help label, a row with the filter combo and its buttons, a table with
 * one checkbox row per group, the mark buttons and a second label, then fills the combo through
 * refreshFilterList. The combo index matches the filters list index and the table row order
 * matches the groups list, and handleFilterChanged copies the selected filter's state into the
 * widgets. Edits go to the manager while it delays changes; performOk saves and performCancel
 * reverts.
 */
package com.lanrira.studio.tools.preferences;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.filter.Filter;
import com.lanrira.studio.tools.filter.IFiltersManager;
import com.lanrira.studio.tools.filter.PresentaionGroupDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FiltersPreferencePage 
	extends PreferencePage 
	implements IWorkbenchPreferencePage 
{
	

	/**
	 * Gap in pixels kept under the table for the mark buttons; the table's bottom attachment is
	 * moved up by this amount.
	 */
	private static final int SELECTION_BUTTONS_HEIGHT = 40;
	private static final int ENABLE_COLOUMN_WIDTH = 30;
	private static final int FILTER_COMBO_WIDTH = 150;

	/**
	 * Number of rows of height lineHeight that the table asks for as its preferred height.
	 */
	private static final int TABLE_LINES_SHOWN = 6;
	
	/**
	 * Keys under which each table row stores its checkbox TableEditor and its
	 * PresentaionGroupDescriptor.
	 */
	private static final String TABLE_ITEM_DATA_EDITOR = "editor";
	private static final String TABLE_ITEM_DATA_GROUP = "group";
	private static final String NEW_LINE = "\n";
	private static final String EMPTY_STRING = "";
	/**
	 * Pieces used to build names: a duplicate gets the copy prefix, read-only filters show the
	 * asterisk suffix in the combo, and repeated names get a number in parentheses.
	 */
	private static final String DUPLICATE_FILTER_NAME_PREFIX = "Copy of ";
	private static final String READ_ONLY_FILTER_SUFFIX = " *";
	private static final String OPENING_BRACE_PREFIX = " (";
	private static final String CLOSING_BRACE_SUFFIX = ")";
	/**
	 * Characters the name validator rejects; the first one found in a name is appended to the
	 * error message.
	 */
	private static final char[] FORBIDDEN_CHARS = 
	{
		'*', '=', '\\', ';', '\'', '"', ':', '.', '%'
	};
	/**
	 * Pixel padding around cell text, used for measuring, drawing and the row height.
	 */
	private static final int TEXT_MARGIN = 3;
	
	
	private final transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Filters as last read from the manager, with each index matching the combo item index. It
	 * stays null until the first refreshFilterList, which uses that to pick the manager's selected
	 * filter.
	 */
	private List<Filter>  filters        = null;
	/**
	 * Presentation groups in table row order; refreshTableFromFilter relies on row i showing
	 * groups.get(i).
	 */
	private List<PresentaionGroupDescriptor> groups = null;
	/**
	 * Distinct group type values in first-seen order, filled by init.
	 */
	private List<String>  types          = null;

	
	private Composite container 				= null;
	/**
	 * Holds the top label while the filter controls attach to it, then is replaced by the bottom
	 * label.
	 */
	private Label helpText						= null;
	private Composite selectionButtonsComposite	= null;
	private Composite filterControlsComposite	= null;
	private Table filtersTable 					= null;
	private Combo filterCombo					= null;
	private Button showFilter					= null;
	private Button deleteButton					= null;
	private Button renameButton					= null;
	private Button markAll						= null;
	private Button markNone						= null;
	
	/**
	 * Row height in pixels, set in createFiltersTable from the tallest cell text and read by the
	 * MeasureItem listener.
	 */
	private int lineHeight						= 0;
	
	/**
	 * Stays null if the bean lookup fails, in which case createContents adds no child controls.
	 */
	private IFiltersManager filtersManager		= null;
	
	
	/**
	 * Looks up the filters manager bean and caches its groups and their distinct types. Any
	 * failure is only logged, leaving filtersManager null so createContents builds an empty page.
	 */
	public void init(IWorkbench workbench)
	{
		try
		{
			filtersManager = (IFiltersManager)Activator.getBean("FiltersManager");
			if (filtersManager != null)
			{
				groups = filtersManager.getPresentaionGroups();
					
				// Get all possible values of "type" attributes for groups
				types = new ArrayList<String>(2);
				// The contains check keeps each type once, so groups of types A, B, A give the
				// list A, B.
				for (PresentaionGroupDescriptor group : groups)
				{
					String type = group.getType();
					if (!types.contains(type))
					{
						types.add(type);
					}
				}
			}
		}
		catch (Throwable t)
		{
			logger.warn("Failed to init filter preferences", t);			
		}
	}

	
	/**
	 * Creates the root composite and, only when a manager is available, the child controls, in an
	 * order that matters. Each FormData attaches to the control built before it: the top label
	 * must exist before the filter controls, those before the table, the table before the buttons
	 * and the buttons before the bottom label.
	 */
	@Override
	protected Control createContents(Composite parent)
	{
		Composite result = new Composite(parent, SWT.NULL);
		
		container = result;
		
		// Define layout
		
		FormLayout formLayout = new FormLayout();
		formLayout.marginTop = 3;
		formLayout.marginBottom = 9;
		formLayout.marginWidth = 3;
		formLayout.marginHeight = 3;
		formLayout.spacing = 3;
		result.setLayout(formLayout);
		result.setFont(parent.getFont());
		
		if (filtersManager != null)
		{
			try
			{
				createTopHelpText(result);
				createFilterControls(result);
				createFiltersTable(result);
				createSelectionButtons(result);
				createBottomHelpText(result);
				applyDialogFont(result);
				
				// Init content and show it
				refreshFilterList();

				// Subscribe to dispose event, so we'll be able to flush changes to prefs
				getControl().addDisposeListener(new DisposeListener()
				{
					public void widgetDisposed(DisposeEvent event)
					{
						// Ends change delaying when the page's control is disposed.
						filtersManager.setDelayFilterChanges(false);
					}
				});
				
				// Delay filter changes until OK is pressed
				filtersManager.setDelayFilterChanges(true);
			}
			catch (Throwable t)
			{
				// Errors while building are only logged; the partly filled composite is still
				// returned.
				logger.error("Creating prefenreces failed", t);
			}
		}
		return result;
	}

	private void createTopHelpText(Composite parent)
	{
		helpText    = new Label(parent, SWT.WRAP);
		FormData formData = new FormData();
		formData.left   = new FormAttachment(0, 0);
		formData.right  = new FormAttachment(100, 0);
		formData.top    = new FormAttachment(0, 0);
		helpText.setLayoutData(formData);
		helpText.setText(Messages.getString("FiltersPreferencePage.TopHelpText"));
	}

	private void createBottomHelpText(Composite parent)
	{
		// Reassigns helpText; by now createFilterControls has already attached to the top label.
		helpText    = new Label(parent, SWT.WRAP);
		FormData formData = new FormData();
		formData.left   = new FormAttachment(0, 0);
		formData.right  = new FormAttachment(100, 0);
		// Placed under the selection buttons, so createSelectionButtons must run first.
		formData.top    = new FormAttachment(selectionButtonsComposite, 0, SWT.DEFAULT);
		helpText.setLayoutData(formData);
		helpText.setText(Messages.getString("FiltersPreferencePage.BottomHelpText"));
	}
	
	/**
	 * Packs the container first so the computed size reflects its laid out children.
	 */
	@Override
	protected Point doComputeSize()
	{
		if (container != null)
		{
			container.pack(true);
		}
		return super.doComputeSize();
	}
	
	private void createSelectionButtons(Composite parent)
	{
		selectionButtonsComposite = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout(6, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 6;
		selectionButtonsComposite.setLayout(layout);
	
		FormData formData = new FormData();
		formData.left    = new FormAttachment(0, 0);
		formData.right   = new FormAttachment(100, 0);
		formData.top     = new FormAttachment(filtersTable, 0, SWT.DEFAULT);
		selectionButtonsComposite.setLayoutData(formData);

		markAll = new Button(selectionButtonsComposite, SWT.PUSH);
		markAll.setText(Messages.getString("FiltersPreferencePage.EnableAllButtonLabel"));
		// Selection by mouse or keyboard enables every group in the selected filter;
		// handleFilterChanged disables this button for read-only filters.
		markAll.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleMarkAll(true);
			}
		});
		
		markNone = new Button(selectionButtonsComposite, SWT.PUSH);
		markNone.setText(Messages.getString("FiltersPreferencePage.DisableAllButtonLabel"));
		markNone.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleMarkAll(false);
			}
		});
	}

	/**
	 * Builds the table. Column 0 holds a checkbox per row through a TableEditor, and columns 1 to
	 * 5 show the title, type, from, to and associations text of each group, in groups order. It
	 * also derives lineHeight from the largest number of text lines in any cell and installs the
	 * painters that draw multi-line text.
	 */
	private void createFiltersTable(Composite parent)
	{
		filtersTable = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		
		FormData formData = new FormData();
		formData.left    = new FormAttachment(0, 0);
		formData.right   = new FormAttachment(100, 0);
		formData.top     = new FormAttachment(filterControlsComposite, 0, SWT.DEFAULT);
		// Leaves SELECTION_BUTTONS_HEIGHT pixels at the bottom of the page for the button row.
		formData.bottom   = new FormAttachment(100, -SELECTION_BUTTONS_HEIGHT);
		filtersTable.setLayoutData(formData);
		
		filtersTable.setHeaderVisible(true);
		filtersTable.setLinesVisible(true);

		
		// Add columns		
		TableColumn col;

		col = new TableColumn(filtersTable, SWT.CENTER);
		col.setResizable(false);
		col.setWidth(ENABLE_COLOUMN_WIDTH);
		
		col = new TableColumn(filtersTable, SWT.NONE);
		col.setText(Messages.getString("FiltersPreferencePage.TitleColumnLabel"));
		col.setResizable(false);
		
		col = new TableColumn(filtersTable, SWT.NONE);
		col.setText(Messages.getString("FiltersPreferencePage.TypeColumnLabel"));
		col.setResizable(false);
		
		col = new TableColumn(filtersTable, SWT.WRAP);
		col.setText(Messages.getString("FiltersPreferencePage.FromColumnLabel"));
		col.setResizable(false);

		col = new TableColumn(filtersTable, SWT.WRAP);
		col.setText(Messages.getString("FiltersPreferencePage.ToColumnLabel"));
		col.setResizable(false);

		col = new TableColumn(filtersTable, SWT.WRAP);
		col.setText(Messages.getString("FiltersPreferencePage.AssociationsColumnLabel"));
		col.setResizable(false);

		int maxLines = 0;
		
		for (PresentaionGroupDescriptor group : groups)
		{
			TableItem tableItem = new TableItem(filtersTable, SWT.NULL);
			// Text starts at column 1 because column 0 is covered by the checkbox editor.
			int i = 1;
			
			tableItem.setText(i++, group.getTitle());
			tableItem.setText(i++, group.getType());
			String fromComponentsDescription = group.getFromComponentsDescription();
			// Lines are counted as newlines plus one, so the text a, newline, b counts as two
			// lines.
			maxLines = Math.max(maxLines, StringUtils.countMatches(fromComponentsDescription, NEW_LINE) + 1);
			tableItem.setText(i++, fromComponentsDescription);
			String toComponentsDescription = group.getToComponentsDescription();
			maxLines = Math.max(maxLines, StringUtils.countMatches(toComponentsDescription, NEW_LINE) + 1);
			tableItem.setText(i++, toComponentsDescription);
			String associationsDescription = group.getAssociationsDescription();
			maxLines = Math.max(maxLines, StringUtils.countMatches(associationsDescription, NEW_LINE) + 1);
			tableItem.setText(i++, associationsDescription);
			
			// Row data links back to the group; the editor key set below lets
			// refreshTableFromFilter reach the checkbox.
			tableItem.setData(TABLE_ITEM_DATA_GROUP, group);
			
			// Add checkboxes for status edit
			TableEditor editor = new TableEditor(filtersTable);
			editor.grabHorizontal = true;
			editor.grabVertical = true;
			editor.verticalAlignment = SWT.CENTER;
			editor.horizontalAlignment = SWT.CENTER;
			
			// The checkbox is a child of the table so the editor can place it over cell 0; its
			// listener writes changes into whichever filter is selected at click time.
			Button enableCheckBox = new Button(filtersTable, SWT.CHECK);
			editor.setEditor(enableCheckBox, tableItem, 0);
			tableItem.setData(TABLE_ITEM_DATA_EDITOR, editor);
			enableCheckBox.setBackground(tableItem.getBackground());

			enableCheckBox.addSelectionListener(new EnableCheckBoxSelectionListener(group));
		}
		
		// Example: if the most lines in any cell is three, the row is three character heights plus
		// 6 pixels of padding.
		lineHeight = convertHeightInCharsToPixels(maxLines) + TEXT_MARGIN * 2;
		
		// Calculate preferred table height
		
		formData.height = lineHeight * TABLE_LINES_SHOWN;
		
		// Installed after lineHeight is set, since the MeasureItem listener reads it.
		wireTablePainters();
		
		TableColumn[] columns = filtersTable.getColumns();
		
		// Columns 1 to 5 are sized to their content; column 0 keeps its fixed checkbox width.
		columns[2].pack();	// Type
		columns[1].pack();	// Title
		columns[3].pack();	// From
		columns[4].pack();	// To
		columns[5].pack();	// Associations

		filtersTable.pack();
		
		// Do not allow selection of entire row by clicking it
		filtersTable.addSelectionListener(new SelectionListener()
		{

			public void widgetDefaultSelected(SelectionEvent e)
			{
				// Do nothing
			}

			// Any row selection is cleared at once, so rows never stay highlighted and the
			// checkboxes are the only way to edit.
			public void widgetSelected(SelectionEvent e)
			{
		        if (filtersTable.getSelectionCount() > 0)
		        {
		          filtersTable.deselectAll();
		        }
			}
			
		});
	}
	
	/** 
	 * Wire custom painters to handle wrapping
	 */
	private void wireTablePainters()
	{
		// Measures the cell from its full, possibly multi-line text plus a margin on each side,
		// and never lets the row be shorter than lineHeight.
		filtersTable.addListener(SWT.MeasureItem, new Listener()
		{
			public void handleEvent(Event event)
			{
				TableItem item = (TableItem)event.item;
				String text = item.getText(event.index);
				Point size = event.gc.textExtent(text);
				event.width = size.x + 2 * TEXT_MARGIN;
				event.height = Math.max(event.height, lineHeight);
			}
		});
	
			filtersTable.addListener(SWT.EraseItem, new Listener()
			{
			public void handleEvent(Event event)
			{
				// Clearing the FOREGROUND bit stops the table from drawing the text itself,
				// leaving that to the PaintItem listener.
				event.detail &= ~SWT.FOREGROUND;
			}
		});
	
		filtersTable.addListener(SWT.PaintItem, new Listener()
		{
			public void handleEvent(Event event)
			{
				TableItem item = (TableItem)event.item;
				String text = item.getText(event.index);
				/* center text vertically */
				int yOffset = 0;
				Point size = event.gc.textExtent(text);
				// Centers the text block: a 40 pixel row with 20 pixels of text gives an offset of
				// 10. The offset is clamped at 0 when the text is taller than the row.
				yOffset = Math.max(0, (event.height - size.y) / 2);
				event.gc.drawText(text, event.x + TEXT_MARGIN, event.y + yOffset, true);
			}
		});
	}
	
	/**
	 * Builds the row holding the filter label, the read-only combo, the show-filter checkbox and
	 * the new, duplicate, rename and delete buttons, in a seven-column grid under the top label.
	 */
	private void createFilterControls(Composite parent)
	{
		filterControlsComposite = new Composite(parent, SWT.NULL);

		GridLayout layout = new GridLayout(7, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		filterControlsComposite.setLayout(layout);
	
		FormData formData = new FormData();
		formData.left    = new FormAttachment(0, 0);
		formData.right   = new FormAttachment(100, 0);
		formData.top     = new FormAttachment(helpText, 10, SWT.DEFAULT);
		filterControlsComposite.setLayoutData(formData);

		Label filterLabel = new Label(filterControlsComposite, SWT.NULL);
		filterLabel.setText(Messages.getString("FiltersPreferencePage.FilterSelectionComboLabel"));
		
		// Read-only, so a selection is always an index into filters; any change reloads the
		// widgets from that filter.
		filterCombo = new Combo(filterControlsComposite, SWT.READ_ONLY);
		filterCombo.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				handleFilterChanged();
			}

			public void widgetSelected(SelectionEvent e)
			{
				handleFilterChanged();
			}
		});
		GridData filterComboLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		filterComboLayoutData.horizontalAlignment = SWT.LEFT;
		filterComboLayoutData.widthHint = FILTER_COMBO_WIDTH;
		filterCombo.setLayoutData(filterComboLayoutData);
		
		// Create the "Enable Filter" checkbox
		showFilter = new Button(filterControlsComposite, SWT.CHECK);
		showFilter.setText(Messages.getString("FiltersPreferencePage.ShowFilterCheckboxLabel"));
		showFilter.setSelection(true);
		showFilter.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// Writes the flag to the selected filter; performOk also reads this checkbox to
				// decide whether the combo's filter becomes the manager's selected one.
				getSelectedFilter().setEnabled(showFilter.getSelection());
			}
			public void widgetSelected(SelectionEvent e)
			{
				getSelectedFilter().setEnabled(showFilter.getSelection());
			}
		});
		
		GridData enableFilterLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		enableFilterLayoutData.horizontalAlignment = SWT.LEFT;
		showFilter.setLayoutData(enableFilterLayoutData);
		

		Button newButton = new Button(filterControlsComposite, SWT.PUSH);
		newButton.setText(Messages.getString("FiltersPreferencePage.NewFilterButtonLabel")); 
		newButton.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleNewFilter();
			}
		});

		
		Button duplicateButton = new Button(filterControlsComposite, SWT.PUSH);
		duplicateButton.setText(Messages.getString("FiltersPreferencePage.DuplicateFilterButtonLabel"));
		duplicateButton.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleDuplicateFilter();
			}
		});

		
		renameButton = new Button(filterControlsComposite, SWT.PUSH);
		renameButton.setText(Messages.getString("FiltersPreferencePage.RenameFilterButtonLabel"));
		renameButton.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleRenameFilter();
			}
		});		


		deleteButton = new Button(filterControlsComposite, SWT.PUSH);
		deleteButton.setText(Messages.getString("FiltersPreferencePage.DeleteFilterButtonLabel"));
		deleteButton.addSelectionListener(new MouseUpListener()
		{
			public void mouseUp(MouseEvent e)
			{
				handleDeleteFilter();
			}
		});
		
	}
	
	/**
	 * The buttons act on selection, whether from the mouse or the keyboard. mouseUp is then called
	 * with a null event.
	 */
	abstract private class MouseUpListener implements SelectionListener
	{
		/**
		 * widgetSelected calls this with a null event, so implementations must not read the
		 * argument.
		 */
		abstract public void mouseUp(MouseEvent e);

		public void widgetSelected(SelectionEvent e)
		{
			mouseUp(null);
		}

		public void widgetDefaultSelected(SelectionEvent e)
		{

		}
		public void mouseDoubleClick(MouseEvent e)
		{

		}

		public void mouseDown(MouseEvent e)
		{

		}

	}
	

	/**
	 * Reloads filters from the manager, rebuilds the combo, then selects an entry and updates the
	 * widgets. On the first call the manager's selected filter, matched by identity, is chosen;
	 * later calls keep the previous combo index. An index of -1 or past the end falls back to 0,
	 * for example index 3 after the last of four filters was deleted.
	 */
	private void refreshFilterList()
	{
		if (filtersManager != null)
		{
			boolean firstTime = (filters == null);
			// Refresh the filters list
			filters = filtersManager.getFilters();
	
			// Replace Combo items
			int selection = filterCombo.getSelectionIndex();
			filterCombo.removeAll();
			int index = 0;
			
			Filter selectFilter = filtersManager.getSelectedFilter();
			
			for (Filter filter : filters)
			{
				// Read-only filters get the asterisk suffix, so combo text can differ from display
				// names; lookups therefore go through filters by index.
				filterCombo.add(filter.getDisplayName() + (filter.isReadOnly() ? READ_ONLY_FILTER_SUFFIX : ""));	
				if (firstTime)
				{
					if (filter == selectFilter)
					{
						selection = index;
					}
				}
				index++;
			}
			
			// Select the former
			if ((selection < 0) || (selection >= filters.size()))
			{
				// Can happen when a filter is deleted
				selection = 0;
			}
			
			filterCombo.select(selection);  // TODO - should not be from the combo
	
			handleFilterChanged();
		}
	}

	/**
	 * Copies the selected filter's state into the widgets: row checkboxes, the buttons that edit
	 * it and the show-filter checkbox. Read-only filters disable delete, rename, mark all, mark
	 * none and the row checkboxes. The filter at combo index 0 cannot have its show checkbox
	 * toggled and gets its own tooltip. Failures, such as having no combo selection, are logged.
	 */
	protected void handleFilterChanged()
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			
			// Update checkboxes
			refreshTableFromFilter(selectedFilter);
			
			// Allow deletion and renaming 
			deleteButton.setEnabled(!selectedFilter.isReadOnly());
			renameButton.setEnabled(!selectedFilter.isReadOnly());
			markAll.setEnabled(!selectedFilter.isReadOnly());
			markNone.setEnabled(!selectedFilter.isReadOnly());
			
			// Update "Enabled" setting of the filter
			showFilter.setSelection(selectedFilter.isEnabled());

			// The first filter is always disabled - also this machinery is here to make its enabled value proper (if needed)
			boolean firstFilter = (filterCombo.getSelectionIndex() == 0);
			showFilter.setEnabled(!firstFilter);
			showFilter.setToolTipText(firstFilter ? Messages.getString("FiltersPreferencePage.ShowFilterFirstFilterToolTip") : Messages.getString("FiltersPreferencePage.ShowFiltersToolTip"));
		}
		catch (Throwable t)
		{
			logger.warn("Handling action failed", t); 
		}		
	}

	/**
	 * Maps the combo index straight into filters; with no selection the index is -1 and get
	 * throws, which the calling handlers catch and log.
	 */
	private Filter getSelectedFilter()
	{
		Filter result = null;
		int selectionIndex = filterCombo.getSelectionIndex();
		result = filters.get(selectionIndex);
		assert (result != null);
		return result;
	}

	
	/**
	 * Walks groups and table rows in step, relying on row i belonging to groups.get(i). Each row
	 * checkbox is set to the filter's status for that group and disabled for read-only filters,
	 * and the table tooltip explains the block.
	 */
	private void refreshTableFromFilter(Filter selectedFilter)
	{
		int index = 0;
		for (PresentaionGroupDescriptor group : groups)
		{
			boolean status = selectedFilter.getPresentationGroupStatus(group);
			
			// Update checkbox
			TableItem item = filtersTable.getItem(index);
			Button checkBox = (Button)((TableEditor)item.getData(TABLE_ITEM_DATA_EDITOR)).getEditor();
			checkBox.setSelection(status);
			checkBox.setEnabled(!selectedFilter.isReadOnly());
			index++;
		}
		filtersTable.setToolTipText(selectedFilter.isReadOnly() ? Messages.getString("FiltersPreferencePage.TableDisabledTooltip") : EMPTY_STRING);
	}
	
	/**
	 * Asks for a new name, prefilled with the current one and checked by FilterNameValidator, sets
	 * it on the filter and rebuilds the combo, which keeps the same index.
	 */
	protected void handleRenameFilter()
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			InputDialog dialog = new InputDialog(container.getShell(), 
					Messages.getString("FiltersPreferencePage.RenameDialogTitle"), 
					Messages.getString("FiltersPreferencePage.RenameDialogPrompt"), 
					selectedFilter.getDisplayName(), 
					new FilterNameValidator());
			if (dialog.open() == Window.OK)
			{
				String newName = dialog.getValue();
				selectedFilter.setDisplayName(newName);
				// Refresh the list
				refreshFilterList();
			}
		}
		catch (Throwable t)
		{
			logger.warn("Handling action failed", t); 
		}		
	}
	
	/**
	 * Binds one row's checkbox to its group, so a click updates that group's status in the
	 * selected filter.
	 */
	private final class EnableCheckBoxSelectionListener
		implements SelectionListener
	{
		private final PresentaionGroupDescriptor group;

		private EnableCheckBoxSelectionListener(PresentaionGroupDescriptor group)
		{
			this.group = group;
		}

		public void widgetDefaultSelected(SelectionEvent e)
		{
			// Do nothing
		}

		public void widgetSelected(SelectionEvent e)
		{
			handleStatusEdit(group, ((Button)e.widget).getSelection());
		}
	}
	
	
	private final class FilterNameValidator
		implements IInputValidator
	{
		/**
		 * Returns null for a valid name or a message otherwise. Checks run in order: non-empty, at
		 * most 100 characters, no case-insensitive match with any existing display name, then no
		 * forbidden character. Default is rejected if default exists, and a.b fails on the dot.
		 */
		public String isValid(String newText)
		{
			// Check for correctness and uniqueness

			String result = null;
			
			if ((newText == null) || (newText.length() == 0))
			{
				result = Messages.getString("FiltersPreferencePage.ValidationNoNameMessage");
			}
			else if (newText.length() > 100)
			{
				result = Messages.getString("FiltersPreferencePage.ValidationNameTooLongMessage");
			}
			else
			{
				boolean isUnique = true;
				for (Filter filter : filters)
				{
					if (filter.getDisplayName().equalsIgnoreCase(newText))
					{
						isUnique = false;
						break;
					}
				}

				if (!isUnique)
				{
					result = Messages.getString("FiltersPreferencePage.ValidationNameDuplicationMessage");
				}
			}

			// Runs only when the earlier checks passed, so newText is non-null and non-empty here.
			if (result == null)
			{
				for (char currentChar : FORBIDDEN_CHARS)
				{
					if (newText.indexOf(currentChar) >= 0)
					{
						result = Messages.getString("FiltersPreferencePage.ValidationNameForbiddenChar") + currentChar;
						break;
					}			
				}
			}
			return result;
		}
	}


	/**
	 * Proposes a unique copy name, lets the user edit it, and has the manager clone the selected
	 * filter under that name. It then rebuilds the combo and selects the clone by identity,
	 * because refreshFilterList alone would keep the old index.
	 */
	protected void handleDuplicateFilter()
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			
			InputDialog dialog = new InputDialog(
					container.getShell(), 
					Messages.getString("FiltersPreferencePage.DuplicateDialogTitle"), 
					Messages.getString("FiltersPreferencePage.DuplicateDialogPrompt"), 
					getDuplicateFilterName(selectedFilter), 
					new FilterNameValidator());
			
			if (dialog.open() == Window.OK)
			{
				String newName = dialog.getValue();
				Filter newFilter = filtersManager.cloneFilter(selectedFilter, newName);
				// Need to select the new filter (especially when duplicating built-ins)
				refreshFilterList();
				setSelectedFilter(newFilter);
			}
		}
		catch (Throwable t) 
		{
			logger.warn("Handling action failed", t); 
		}
	}


	/**
	 * Finds the filter by identity and selects its combo index; if the loop runs off the end,
	 * index equals the list size and only a warning is logged.
	 */
	private void setSelectedFilter(Filter newSelectedFilter)
	{
		int index = 0;
		
		for (Filter currentFilter : filters)
		{
			if (currentFilter == newSelectedFilter)
			{
				break;
			}
			index++;
		}
		
		if (index >= filters.size())
		{
			logger.warn("Selected filter not found");
		}
		else
		{
			filterCombo.select(index);
			handleFilterChanged();
		}
	}

	/**
	 * After confirmation, deletes through the manager, rebuilds the list and selects the first
	 * filter.
	 */
	protected void handleDeleteFilter()
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			
			boolean confirm = MessageDialog.openQuestion(container.getShell(), 
					Messages.getString("FiltersPreferencePage.DeleteDialogTitle"), 
					Messages.getString("FiltersPreferencePage.DeleteDialogPrompt") + selectedFilter.getDisplayName() + "?"); 
		
			if (confirm)
			{
				filtersManager.deleteFilter(selectedFilter);
				refreshFilterList();
				setSelectedFilter(filters.get(0));	// Select first filter
			}
		}
		catch (Throwable t)
		{
			logger.warn("Handling action failed", t); 
		}	
	}

	/**
	 * Asks for a name starting from an empty string, creates the filter through the manager,
	 * rebuilds the combo and selects the new filter by identity.
	 */
	protected void handleNewFilter()
	{
		try
		{
			InputDialog dialog = new InputDialog(
					container.getShell(), 
					Messages.getString("FiltersPreferencePage.NewDialogTitle"), 
					Messages.getString("FiltersPreferencePage.NewDialogPrompt"), 
					EMPTY_STRING, 
					new FilterNameValidator());
			if (dialog.open() == Window.OK)
			{
				String newName = dialog.getValue();
				Filter newFilter = filtersManager.createFilter(newName);
				// Need to select the new filter
				refreshFilterList();	// Rebuild filter list
				setSelectedFilter(newFilter);
			}
		}
		catch (Throwable t) 
		{
			logger.warn("Handling action failed", t); 
		}		
	}

	/**
	 * Called by the row checkboxes; sets one group's status in the filter selected at that moment.
	 */
	protected void handleStatusEdit(PresentaionGroupDescriptor group, boolean checked)
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			selectedFilter.setPresentationGroupStatus(group, checked);
		}
		catch (Throwable t)
		{
			logger.warn("Handling action failed", t); 
		}
	}

	/**
	 * Sets every group to newStatus in the selected filter, then calls handleFilterChanged so the
	 * row checkboxes show the change.
	 */
	protected void handleMarkAll(boolean newStatus)
	{
		try
		{
			Filter selectedFilter = getSelectedFilter();
			for (PresentaionGroupDescriptor group : groups)
			{
				selectedFilter.setPresentationGroupStatus(group, newStatus);
			}
			handleFilterChanged();
		}
		catch (Throwable t)
		{
			logger.warn("Handling action failed", t); 
		}
	}

	/**
	 * Enables exactly the groups whose type equals the given type, disables the rest, then
	 * refreshes the widgets. Failures are not caught here.
	 */
	protected void handleMarkByType(String type)
	{
		Filter selectedFilter = getSelectedFilter();
		for (PresentaionGroupDescriptor group : groups)
		{
			selectedFilter.setPresentationGroupStatus(group, group.getType().equals(type));
		}
		handleFilterChanged();
	}

	/**
	 * Without a manager, falls back to the base behaviour; otherwise asks whether to reset or
	 * revert. The button index returned by open picks the action: 0 resets, 1 reverts, and any
	 * other value, including Cancel at 2, changes nothing and skips the refresh.
	 */
	@Override
	protected void performDefaults()
	{
		if (filtersManager == null)
		{
			super.performDefaults();
		}
		else
		{
			MessageDialog dialog = new MessageDialog(
					container.getShell(), 
					Messages.getString("FiltersPreferencePage.ResetDialogTitle"), 
					null, 
					Messages.getString("FiltersPreferencePage.ResetDialogPrompt"), 
					MessageDialog.QUESTION,
					new String [] 
					{
						Messages.getString("FiltersPreferencePage.ResetDialogResetButtonLabel"), 
						Messages.getString("FiltersPreferencePage.ResetDialogRevertButtonLabel"), 
						IDialogConstants.CANCEL_LABEL
					}, 
					2 /* "Cancel" is default selection */);
			
			int result = dialog.open();
			
			switch (result)
			{
				case 0:
					filtersManager.reset();
					break;
				case 1:
					filtersManager.revert();
					break;
				default:
					// No action for this value
					break;
			}
			
			// Refresh UI only if the user made a decision
			
			switch (result)
			{
				case 0:
				case 1:
					refreshFilterList();
					handleFilterChanged();
					super.performDefaults(); // TODO - needed?
					break;
				default:
					// No action for this value
					break;
			}
		
					
		}
	}
	

	/**
	 * Rebuilds the combo and widgets from the manager after the base apply.
	 */
	@Override
    protected void performApply() {
        super.performApply();
        refreshFilterList();
        handleFilterChanged();
    }

	
	/**
	 * Saves through the manager first; then, only when the show checkbox is ticked, makes the
	 * combo's filter the manager's selected filter by id.
	 */
	@Override
	public boolean performOk()
	{
		// Change selected filter
		if (filtersManager != null)
		{
			filtersManager.save();
			if (showFilter.getSelection())
			{
				setSelectedFilterFromCombo();
			}
		}

		return super.performOk();
	}

	private void setSelectedFilterFromCombo() 
	{
		try 
		{
			int selectionIndex = filterCombo.getSelectionIndex();
			Filter selectedFilter = filters.get(selectionIndex);
			filtersManager.setSelectedFilter(selectedFilter.getId());
		} 
		catch (Throwable t) 
		{
			// Only the message is logged at warn level; the stack trace is logged only when trace
			// logging is on.
			logger.warn("setSelectedFilterFromCombo failed: " + t);
			if (logger.isTraceEnabled()) {
				logger.trace("setSelectedFilterFromCombo failed to set selection", t);
			}
		}
	}

	/**
	 * Reverts the manager's pending changes before the page closes.
	 */
	@Override
	public boolean performCancel()
	{
		// Rollback any changes
		if (filtersManager != null)
		{
			filtersManager.revert();
		}
		return super.performCancel();
	}


	/**
	 * Adds the copy prefix unless it is already there, then makes the name unique: Default becomes
	 * Copy of Default, or Copy of Default (1) if that name exists.
	 */
	private String getDuplicateFilterName(Filter selectedFilter)
	{
		String result = selectedFilter.getDisplayName();
		if (!result.startsWith(DUPLICATE_FILTER_NAME_PREFIX))
		{
			result = DUPLICATE_FILTER_NAME_PREFIX + result;
		}
		result = ensureNameUnique(result);
		return result;
	}


	/**
	 * Renumbers until no filter has the name, ignoring case; each pass raises the trailing number
	 * by one.
	 */
	private String ensureNameUnique(String newName)
	{
		String result = newName;
		
		while (findFilterByName(result) != null)
		{
			result = numberDuplicateName(result);
		}
		return result;
	}


	/**
	 * Appends (1), or increments an existing trailing number in parentheses. A gives A (1) and A
	 * (1) gives A (2). A (x) gives A (x) (1), because parsing fails and the name is treated as
	 * unnumbered.
	 */
	private String numberDuplicateName(String baseName)
	{
		String result = null;
		
		try
		{
			if (baseName.endsWith(CLOSING_BRACE_SUFFIX))
			{
				// Try getting iteration number
				int lastIndex = baseName.lastIndexOf(OPENING_BRACE_PREFIX);
				if (lastIndex >= 0)
				{
					String substring = baseName.substring(lastIndex + OPENING_BRACE_PREFIX.length(), baseName.length() - CLOSING_BRACE_SUFFIX.length());
					int iteration = Integer.valueOf(substring).intValue();
					result = baseName.substring(0, lastIndex) + OPENING_BRACE_PREFIX + (iteration+1) + CLOSING_BRACE_SUFFIX;
				}
			}
		}
		// Any error should cause resetting to initial state 
		catch (Throwable t)
		{
			result = null;
		}
		
		// Cannot get previous iteration number - start counting
		if (result == null)
		{
			result = baseName + OPENING_BRACE_PREFIX + 1 + CLOSING_BRACE_SUFFIX;
		}
		return result;
	}

	
	/**
	 * Returns the first filter whose display name matches ignoring case, or null.
	 */
	private Filter findFilterByName(String name)
	{
		Filter result = null;
		
		for (Filter currentFilter : filters)
		{
			if (currentFilter.getDisplayName().equalsIgnoreCase(name))
			{
				result = currentFilter;
				break;
			}
		}
		return result;
	}
}

package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.common.AbstractLanriraAction;
import com.lanrira.studio.tools.common.AbstractLanriraViewPart;
import com.lanrira.studio.tools.common.AssistanceUtils;
import com.lanrira.studio.tools.common.CompoundMenu;
import com.lanrira.studio.tools.filter.FilterSelector;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.zest.core.viewers.AbstractZoomableViewer;
import org.eclipse.zest.core.viewers.IZoomableWorkbenchPart;
import org.eclipse.zest.core.viewers.ZoomContributionViewItem;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.core.widgets.ZestStyles;
import org.eclipse.zest.layouts.LayoutStyles;

/**
 * The visualizer main view part. This part is responsible for initiating the various actions, as well as hosting the
 * main visualizer viewer.
 */
public class VisualizerViewPart extends AbstractLanriraViewPart
        implements IObjectsVisualizer, IZoomableWorkbenchPart
{
	/*
	 * The visualizer view.
	 */
    public static final String VIEW_ID = "com.lanrira.studio.tools.visualizer";

    /**
     * Toolbar action : Focus on the visualized selected item(s);
     */
    private static final String ACTION_FOCUS_ID = "com.lanrira.studio.tools.actions.focusVisualization";
    private static final String ACTION_FOCUS_TEXT = "Focus on Selection";
    private static final String ACTION_FOCUS_EN_IMG = "etool16/zoom";    

    
    /**
     * Toolbar action : undo a visualization action.
     */
    private static final String ACTION_UNDO_ID = "com.lanrira.studio.tools.actions.visualizer.undo";
    private static final String ACTION_UNDO_TEXT = "Undo";
    private static final String ACTION_UNDO_EN_IMG = "etool16/undo";    

    /**
     * Toolbar action : redo a visualization action.
     */
    private static final String ACTION_REDO_ID = "com.lanrira.studio.tools.actions.visualizer.redo";
    private static final String ACTION_REDO_TEXT = "Redo";
    private static final String ACTION_REDO_EN_IMG = "etool16/redo";    

    
    /**
     * Visualizer action : save a image of the visualized item.
     */
    private static final String ACTION_SAVE_ID = "com.lanrira.studio.tools.actions.visualizer.save";
    private static final String ACTION_SAVE_TEXT = "Save Image";
    private static final String ACTION_SAVE_EN_IMG = "etool16/save";
    
    /**
     * Visualizer action : print a image of the visualized item.
     */
    private static final String ACTION_PRINT_ID = "com.lanrira.studio.tools.actions.visualizer.print";
    private static final String ACTION_PRINT_TEXT = "Print Image";
    private static final String ACTION_PRINT_EN_IMG = "etool16/save";

    private static final String INTRO_TEXT_FILE = "intro-text.txt";

    // The actual viewer hosted in this view.
    private VisualizerGraphViewer graphViewer = null;
    // The action handler is responsible to perform the actual manipulations on the visualizer.
    private IVisualizerActionHandler actionHandler = null;

    private Action focusAction = null;
    private Action undoAction = null;
    private Action redoAction = null;
    private Action saveAction = null;
    private Action printAction = null;
    
	private ZoomContributionViewItem toolbarZoomMenu = null;
	private FilterSelector filterSelector = null;

	private Composite helpText = null;

    /* (non-Javadoc)
     * @see com.lanrira.studio.tools.common.AbstractLanriraViewPart#createActivePartControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createActivePartControl(Composite parent)
    {
        // This must run before the toolbar and the selection listener are set up, because it
        // creates the action handler they use.
        initMainComposite(parent);
        
        initializeToolbar();
        // register a selection-listener that handles navigator's selection changes
        new VisualizerAnalysisListener(actionHandler, this);
    }
    
    /**
     * Creates the main viewer.
     * 
     * @param parent the parent composite to create the viewer control with.
     */
    private void initMainComposite(Composite parent)
    {
    	// create container for graph viewer and help text (only one is visible at a time)
    	ScrolledComposite container = new ScrolledComposite(parent, SWT.NONE);
    	// Both the graph and the help text are children of this container; setShowHelpText decides
    	// which one is its content.
    	container.setLayout(new FillLayout());
    	
        initGraphViewer(container);
        // The help text starts as the content; refreshToolbar switches to the graph once the graph
        // has nodes.
        initHelpText(container);
        
        // show help or graph
        this.setShowHelpText(true);
    }

    /**
     * Creates and initializes the viewer and control. 
     */
    private void initGraphViewer(ScrolledComposite container)
    {
    	// show directed graph
        graphViewer = new VisualizerGraphViewer(container, SWT.V_SCROLL | SWT.H_SCROLL);
        graphViewer.setConnectionStyle(ZestStyles.CONNECTIONS_DIRECTED);

        // initialize layout
        VisualizerLayoutAlgorithm layoutAlgorithm = new VisualizerLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING);
        graphViewer.setLayoutAlgorithm(layoutAlgorithm);
        
        Graph graphControl = graphViewer.getGraphControl();

        // initialize action handler
        actionHandler = new VisualizerActionHandler(graphViewer);
        
        // The listeners use actionHandler, which is assigned just above.
        graphControl.addMouseListener(new GraphControlMouseListener());
        graphControl.addSelectionListener(new GraphControlSelectionListener());
    }

    /**
     * Initializes help text control.
     */
    private void initHelpText(Composite parent)
	{
    	StyledText helpTextControl = new StyledText(parent, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);

    	// use the list background color
    	Color background = parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    	helpTextControl.setBackground(background);
        // Setting the selection background equal to the normal background hides text selection in
        // the read-only help.
        helpTextControl.setSelectionBackground(background);

        // set text from file
		String helpTextString = AssistanceUtils.readTextFile(this, INTRO_TEXT_FILE);
        helpTextControl.setText(helpTextString);
        
        // disable cursor and caret
        helpTextControl.setCaret(null);
        // With a null caret and cursor, the help shows no text-editing cues.
        helpTextControl.setCursor(null);
        
        helpText = helpTextControl;
	}

	/**
	 * Selection and default selection are handled alike: the highlight is redone, then the toolbar
	 * is refreshed, since the focus action depends on the selection.
	 */
	private class GraphControlSelectionListener implements SelectionListener
    {
        @Override
        public void widgetDefaultSelected(SelectionEvent e)
        {
            actionHandler.refreshSelectionHighlight();
            refreshToolbar();
        }

        @Override
        public void widgetSelected(SelectionEvent e)
        {
            actionHandler.refreshSelectionHighlight();
            refreshToolbar();
        }
    }

    private class GraphControlMouseListener implements MouseListener
    {
        @Override
        public void mouseDoubleClick(MouseEvent e)
        {
            // extract the graph item located under the click for expanding the selected node
            final VisualizerGraph graphControl = graphViewer.getGraphControl();
            // Only a node expands; an edge or an empty spot is only traced.
            final GraphItem item = graphControl.getItemAt(e.x, e.y);
            if (item instanceof GraphNode)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("Got double click on node: " + item);
                }

                // expand the selected node
                final GraphNode node = (GraphNode) item;
                actionHandler.expandNode(node);
                actionHandler.refreshSelectionHighlight();
                refreshToolbar();
            }
            else if (logger.isTraceEnabled())
            {
                if (item == null)
                    logger.trace("Got double click on figure with no item");
                else
                    logger.trace("Got double click on item which is not a node: " + item);
            }
        }

		@Override
        public void mouseDown(MouseEvent e)
        {
            // The item lookup runs only for trace logging, so with trace off a click does nothing
            // here.
            if (logger.isTraceEnabled())
            {
                final VisualizerGraph graphControl = graphViewer.getGraphControl();
                final GraphItem item = graphControl.getItemAt(e.x, e.y);
                if (item != null)
                {
                    logger.trace("Clicked on : " + item.getData("navigator-object"));
                }
            }            
        }

        @Override
        public void mouseUp(MouseEvent e)
        {
            // ignore
        }
    }
    
    /**
     * graphViewer is null until createActivePartControl has run.
     */
    @Override
	public void setFocus()
	{
    	// Just set the viewer to be focused.
        if (graphViewer != null) graphViewer.getGraphControl().setFocus();
	}

    /**
     * Replaces the graph contents, then refreshes the toolbar, since the save, focus and undo
     * states depend on them.
     */
    @Override
    public void visualize(List<INavigatorObject> objects)
    {
        // Set the visualizer to display the selected items
        actionHandler.setGraphContents(objects);
        // now, after new list-items were injected into the visualizer's graph
        // refresh toolbar (enable and disable actions as necessary).
        refreshToolbar();
    }
    
    private void initializeToolbar() {
        IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();

        // Separators name the groups, and each must be added before appendToGroup can use its id.
        Separator groupUndoRedo = new Separator("group.undoRedo");
        toolBarManager.add(groupUndoRedo);
        
        // Initialize filter selector.
        filterSelector = new FilterSelector(this, toolBarManager);
        // The filter selector is also placed in the view menu below, next to the zoom control.
        toolBarManager.appendToGroup("group.undoRedo", filterSelector);

        
        // Initialize undo-redo actions.
        initUndoRedoActions();
        toolBarManager.appendToGroup("group.undoRedo", undoAction);
        toolBarManager.appendToGroup("group.undoRedo", redoAction);

        Separator groupActions = new Separator("group.actions");
        toolBarManager.add(groupActions);
        
        // Initialize focus action.
        focusAction = initFocusAction();
        toolBarManager.appendToGroup("group.actions", focusAction);

        
        Separator groupView = new Separator("group.view");
        toolBarManager.add(groupView);
        
        // Initialize save action.
        saveAction = initSaveAction();
        toolBarManager.appendToGroup("group.view", saveAction);

        // Initialize print action.
        printAction = initPrintAction();

        // toolbar menu
        toolbarZoomMenu = new ZoomContributionViewItem(this);        
        // The view menu holds the filter selector and the zoom control together.
        CompoundMenu menu = new CompoundMenu();
        menu.addItem(filterSelector);
        menu.addItem(toolbarZoomMenu);

        getViewSite().getActionBars().getMenuManager().add(menu);
	}
	
    /**
     * Creates the save action.
     */
    private Action initSaveAction()
    {
    	Action result = new AbstractLanriraAction(ACTION_SAVE_ID) {
            @Override
            protected void doRun()
            {
                // A new snapshot is made on each run, because a snapshot disposes its image after
                // one save or print. The image reflects the graph at click time.
                final VisualizerSnapshot snapshotDialog = new VisualizerSnapshot(getSite().getShell(), graphViewer.getGraphControl());
                snapshotDialog.saveImage();
            }
        };

		result.setToolTipText(ACTION_SAVE_TEXT);
		ImageDescriptor imageDescriptor = imageRepository.getObjectImageDescriptor(ACTION_SAVE_EN_IMG);
		result.setImageDescriptor(imageDescriptor);

        return result;
    }

    /**
     * Creates the print action.
     */
    private Action initPrintAction()
    {
    	Action result = new AbstractLanriraAction(ACTION_PRINT_ID) {
            @Override
            protected void doRun()
            {
                // This uses the same single-use snapshot as the save action.
                final VisualizerSnapshot snapshotDialog = new VisualizerSnapshot(getSite().getShell(), graphViewer.getGraphControl());
                snapshotDialog.printImage();
            }
        };

		result.setToolTipText(ACTION_PRINT_TEXT);
		ImageDescriptor imageDescriptor = imageRepository.getObjectImageDescriptor(ACTION_PRINT_EN_IMG);
		result.setImageDescriptor(imageDescriptor);

        return result;
    }

    /**
     * Creates the undo and redo actions.
     */
    private void initUndoRedoActions()
    {
    	undoAction = new AbstractLanriraAction(ACTION_UNDO_ID) {
            @Override
            protected void doRun()
            {
                // The refresh after undo lets the undo and redo tooltips name the next available
                // steps.
                actionHandler.undo();
                refreshToolbar();
            }
        };

		undoAction.setToolTipText(ACTION_UNDO_TEXT);
		ImageDescriptor imageDescriptor = imageRepository.getObjectImageDescriptor(ACTION_UNDO_EN_IMG);
		undoAction.setImageDescriptor(imageDescriptor);

        redoAction = new AbstractLanriraAction(ACTION_REDO_ID) {
            @Override
            protected void doRun()
            {
                actionHandler.redo();
                refreshToolbar();
            }
        };

        redoAction.setToolTipText(ACTION_REDO_TEXT);
		imageDescriptor = imageRepository.getObjectImageDescriptor(ACTION_REDO_EN_IMG);
		redoAction.setImageDescriptor(imageDescriptor);
    }

    private Action initFocusAction()
    {
        Action result = new AbstractLanriraAction(ACTION_FOCUS_ID) {
            @Override
            protected void doRun()
            {
                actionHandler.focusOnSelection();
                refreshToolbar();                
            }
        };

        result.setToolTipText(ACTION_FOCUS_TEXT);
		ImageDescriptor imageDescriptor = imageRepository.getObjectImageDescriptor(ACTION_FOCUS_EN_IMG);
		result.setImageDescriptor(imageDescriptor);

		return result;
    }
    
    @Override
	public AbstractZoomableViewer getZoomableViewer() {
		return graphViewer;
	}
    
    public VisualizerGraphViewer getGraphViewer() {
		return graphViewer;
	}
    
    /**
     * Refresh toolbar actions' states (enable/disable)
     */
    protected void refreshToolbar()
    {
    	// copy some variables for local use.
        final VisualizerGraph graphControl = graphViewer.getGraphControl();

        // The actions, filterSelector and helpText must already exist, so call this only after
        // initializeToolbar and initHelpText. When disabled, everything is switched off and the
        // help text is grayed, but whether help or graph is shown stays as it was.
        if (! actionHandler.isEnabled())
        {
            // disable all
            focusAction.setEnabled(false);
            undoAction.setEnabled(false);
            redoAction.setEnabled(false);
            filterSelector.setEnabled(false);
            saveAction.setEnabled(false);            
            graphControl.setEnabled(false); 

            // signal to user
            helpText.setForeground(helpText.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        }
        else
        {
	        // focus
	        List<?> selection = graphControl.getSelection();
	        focusAction.setEnabled(selection != null && ! selection.isEmpty());
	
	        // save
	        List<?> nodes = graphControl.getNodes();
	        // Save is enabled only when the graph has nodes, matching the snapshot's early exit
	        // for an empty graph.
	        saveAction.setEnabled(nodes != null && ! nodes.isEmpty());
	
	        // Get the undo-action name from the handler, and use it in the action's tooltip.
	        String undoActionName = actionHandler.getUndoActionName();        
	        undoAction.setEnabled(undoActionName != null);
	        // For example, a handler name "Expand" gives the tooltip "Undo Expand"; a null name
	        // disables the action and restores the plain "Undo".
	        undoAction.setToolTipText(undoActionName == null ? ACTION_UNDO_TEXT : "Undo " + undoActionName);
	        
	        // Get the redo-action name from the handler, and use it in the action's tooltip.
	        String redoActionName = actionHandler.getRedoActionName();        
	        redoAction.setEnabled(redoActionName != null);
	        redoAction.setToolTipText(redoActionName == null ? ACTION_REDO_TEXT : "Redo " + redoActionName);
	        
	        // filters
	        filterSelector.setEnabled(true);	        	
	
	        // toggle help text and graph display
	        setShowHelpText(graphControl.getNodes().isEmpty());
	
	        // enable
	        graphControl.setEnabled(true);
	
	        // signal to user
	        helpText.setForeground(helpText.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
    }
    
	/**
	 * Access the action handler, that is, actually, the managed logic behind 
	 * all the actions that can be invoked in the visualizer.
	 */
	public IVisualizerActionHandler getActionHandler() {
		return actionHandler;
	}

    /**
     * Sets whether to display the graph or the help text.
     */
	public void setShowHelpText(boolean showHelpText)
	{
		// show help text or graph viewer
        ScrolledComposite container = (ScrolledComposite) graphViewer.getGraphControl().getParent();
        // The container is found as the graph control's parent, so the graph control must stay a
        // direct child of the ScrolledComposite.
        Control targetContent = showHelpText ? helpText : graphViewer.getGraphControl();
		// setContent runs only on a real change, so repeated refreshes with the same state skip
		// the swap.
		if (container.getContent() != targetContent)
		{
	        container.setContent(targetContent);
	        // Expanding in both directions makes the shown control fill the container's area.
	        container.setExpandHorizontal(true);
	        container.setExpandVertical(true);
		}
	}
}

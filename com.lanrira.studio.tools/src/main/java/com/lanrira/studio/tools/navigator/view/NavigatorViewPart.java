/*
 * Builds the navigator view and its controls. createActivePartControl creates the fetcher and the
 * navigator composite, wires in the resource adapter creator and the workbench listener taken from
 * the Activator beans, and registers an editor synchronizer as the composite's selection listener.
 * It then fills the toolbar and view menu and starts a theme listener, which dispose removes. The
 * steps run in a fixed order because the toolbar actions wrap the listener, the synchronizer and
 * the composite's first pane. setUserInteraction enables or disables the actions, the filter
 * selector and the composite together, and the search methods drive the first pane through the
 * search action.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AbstractLanriraAction;
import com.lanrira.studio.tools.common.AbstractLanriraViewPart;
import com.lanrira.studio.tools.common.CompoundMenu;
import com.lanrira.studio.tools.filter.Filter;
import com.lanrira.studio.tools.filter.FilterSelector;
import com.lanrira.studio.tools.filter.IFilterChangedListener;
import com.lanrira.studio.tools.navigator.model.IObjectAdapterCreator;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Navigator view.
 */
public class NavigatorViewPart extends AbstractLanriraViewPart {
    // -------------------------------------------------------------------------
    // Properties
    // -------------------------------------------------------------------------
    
    public static final String VIEW_ID = "com.lanrira.studio.tools.navigator";
    
    /**
     * Toolbar group ids; each separator is created with one of these, and appendToGroup later
     * finds the group by the same id, so the strings must match.
     */
    private static final String GROUP_LINK = "group.link";
    private static final String GROUP_MODES = "group.modes";
    private static final String GROUP_OPEN = "group.open";
    
    private static final String ACTION_NAV2EDIT_ID = "com.lanrira.studio.tools.actions.linkNavigatorToEditor";
    private static final String ACTION_NAV2EDIT_TEXT = "Link Navigator to Editor";
    private static final String ACTION_NAV2EDIT_EN_IMG = "etool16/nav-to-editor";
    private static final String ACTION_NAV2EDIT_DIS_IMG = "dtool16/nav-to-editor";
    
    private static final String ACTION_EDIT2NAV_ID = "com.lanrira.studio.tools.actions.linkEditorToNavigator";
    private static final String ACTION_EDIT2NAV_TEXT = "Link Editor to Navigator";
    private static final String ACTION_EDIT2NAV_EN_IMG = "etool16/editor-to-nav";
    private static final String ACTION_EDIT2NAV_DIS_IMG = "dtool16/editor-to-nav";
    
    private static final String ACTION_OPENVIS_ID = "com.lanrira.studio.tools.actions.openVisualization";
    private static final String ACTION_OPENVIS_TEXT = "Open Visualization View";
    private static final String ACTION_OPENVIS_EN_IMG = "etool16/graph";
    private static final String ACTION_OPENVIS_DIS_IMG = "dtool16/graph";
    
    private static final String ACTION_SEARCH_ID = "com.lanrira.studio.tools.actions.searchNavigator";
    private static final String ACTION_SEARCH_TEXT = "Navigator Search";
    private static final String ACTION_SEARCH_EN_IMG = "etool16/search";
    private static final String ACTION_SEARCH_DIS_IMG = "dtool16/search";
    
    private static final String ACTION_TOGGLE_SMART_MODE_ID = "com.lanrira.studio.tools.actions.navigator.toggetSmartMode";
    private static final String ACTION_TOGGLE_SMART_MODE_TEXT = "Toggle Smart Focus Mode";
    private static final String ACTION_TOGGLE_SMART_MODE_EN_IMG = "etool16/smart-focus";
    private static final String ACTION_TOGGLE_SMART_MODE_DIS_IMG = "dtool16/smart-focus";
    
    private NavigatorComposite navigatorComposite = null;
    private NavigatorWorkbenchListner workbenchListner = null;
    private NavigatorSelectionEditorSynchronizer editorSynchronizer = null;
    
    private Action syncEditorToNavigatorAction = null;
    private Action syncNavigatorToEditorAction = null;
    private Action openVisualizationAction = null;
    private Action searchAction = null;
    private Action toggelSmartModeAction = null;
    
    private IPropertyChangeListener themeChangedListener = null;
    
    /**
     * Kept even before any control exists, so that createActivePartControl can reapply a disabled
     * state to actions and the composite built later.
     */
    private boolean userInteraction = true;

    private FilterSelector filterSelector = null;

	private NavigatorFetcher fetcher = null;
    
    // -------------------------------------------------------------------------
    // Operations
    // -------------------------------------------------------------------------
    
	protected void createActivePartControl(Composite parent) {
	    // The fetcher is created first because the composite takes it in its constructor.
	    fetcher = new NavigatorFetcher();
	    navigatorComposite = new NavigatorComposite(parent, fetcher);
		IObjectAdapterCreator resourceAdapterCreator = (IObjectAdapterCreator) Activator.getBean("ResourceAdapterCreator");
		navigatorComposite.getResourceView().setResourceAdapterCreator(resourceAdapterCreator);
		// The listener is a bean from the Activator, not a new instance; init must run before
		// initializeToolbar because the editor-to-navigator toggle wraps it.
		workbenchListner = (NavigatorWorkbenchListner) Activator.getBean("NavigatorWorkbenchListner");
		workbenchListner.init(navigatorComposite, this, getViewSite());
		// The synchronizer must exist before initializeToolbar, where the navigator-to-editor
		// toggle is built around it.
		editorSynchronizer = new NavigatorSelectionEditorSynchronizer(parent.getDisplay());
		navigatorComposite.addSelectionListener(editorSynchronizer);
        initializeToolbar();
        initializeThemeChangedListener();
        // setUserInteraction may have run before the actions and composite existed and then could
        // only store the flag; calling it again applies a stored false to everything just created.
        // A stored true needs no call.
        if (!userInteraction) {
            setUserInteraction(false);
        }
        if (logger.isTraceEnabled()) {
        	logger.trace("View initialized successfully");
        }
	}

	private void initializeToolbar() {
	    IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
	    Separator groupLink = new Separator(GROUP_LINK);
		toolBarManager.add(groupLink);
		// The filter selector is appended to GROUP_LINK before the two link toggles, so it comes
		// first in that group.
		initFilterSelector(toolBarManager);
		
		// The editor-to-navigator action must be created before the search action, because
		// initSearchAction casts it to SynchronizerToggleAction and hands it to the search action.
		syncEditorToNavigatorAction = initEditorToNavigatorAction();
	    toolBarManager.appendToGroup(GROUP_LINK, syncEditorToNavigatorAction);
		syncNavigatorToEditorAction = initNavigatorToEditorAction();
		toolBarManager.appendToGroup(GROUP_LINK, syncNavigatorToEditorAction);

        Separator groupModes = new Separator(GROUP_MODES);
        toolBarManager.add(groupModes);
		toggelSmartModeAction = initToggleSmartModeAction();
		toolBarManager.appendToGroup(GROUP_MODES, toggelSmartModeAction);

        Separator groupOpen = new Separator(GROUP_OPEN);
		toolBarManager.add(groupOpen);
		searchAction = initSearchAction();
		toolBarManager.appendToGroup(GROUP_OPEN, searchAction);
		openVisualizationAction = initOpenVisualizationAction();
		toolBarManager.appendToGroup(GROUP_OPEN, openVisualizationAction);
		
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
		// The view menu is one CompoundMenu that joins the navigator menu and the filter selector.
		CompoundMenu menu = new CompoundMenu();
		NavigatorMenu navMenu = new NavigatorMenu(this);
		menu.addItem(navMenu);
		menu.addItem(filterSelector);
		menuManager.add(menu);
	}
	
	private void initFilterSelector(IToolBarManager toolBarManager) {
        filterSelector = new FilterSelector(this, toolBarManager);
        toolBarManager.appendToGroup(GROUP_LINK, filterSelector);
        // Only setDelayFilterChanges has an effect: it forwards the flag to the composite's
        // setDelayRecover; the other two callbacks do nothing.
        filterSelector.setFilterChangedListener(new IFilterChangedListener() {
            public void selectedFilterChanged(Filter selectedFilter) {
            }
            public void filterListChanged() {
            }
            public void setDelayFilterChanges(boolean value) {
                navigatorComposite.setDelayRecover(value);
            }
        });
	}
    	
	private Action initOpenVisualizationAction() {
	    Action result = new VisualizeAction(this, ACTION_OPENVIS_ID);
	    result.setToolTipText(ACTION_OPENVIS_TEXT);
	    result.setImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_OPENVIS_EN_IMG));
	    result.setDisabledImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_OPENVIS_DIS_IMG));
	    return result;
	}

	private Action initNavigatorToEditorAction() {
		// Wraps editorSynchronizer, so the navigator-to-editor toggle switches that synchronizer
		// rather than the workbench listener.
		Action result = new SynchronizerToggleAction(editorSynchronizer,ACTION_NAV2EDIT_ID);
		result.setToolTipText(ACTION_NAV2EDIT_TEXT);		
    	result.setImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_NAV2EDIT_EN_IMG));
    	result.setDisabledImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_NAV2EDIT_DIS_IMG));
    	return result;
    }
	    	
	private Action initEditorToNavigatorAction() {
	    Action result = new SynchronizerToggleAction(workbenchListner, ACTION_EDIT2NAV_ID);
	    result.setToolTipText(ACTION_EDIT2NAV_TEXT);
	    result.setImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_EDIT2NAV_EN_IMG));
	    result.setDisabledImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_EDIT2NAV_DIS_IMG));
	    return result;
	}

	private Action initSearchAction() {
	    // Bound to the composite's first pane (view 0); setSyncAction also links it to the
	    // editor-to-navigator toggle created earlier.
	    SearchAction result = new SearchAction(ACTION_SEARCH_ID, this, navigatorComposite.getView(0));
	    result.setToolTipText(ACTION_SEARCH_TEXT);
	    result.setImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_SEARCH_EN_IMG));
	    result.setDisabledImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_SEARCH_DIS_IMG));
	    result.setSyncAction((SynchronizerToggleAction) syncEditorToNavigatorAction);
	    return result;
    }

	/**
	 * Check-box action that switches the global ResourceAssociationsMode between the grouped and
	 * the full-outline view modes.
	 */
	private static class SmartModeToggleAction extends AbstractLanriraAction {
	    public SmartModeToggleAction(String actionId) {
	        super(actionId, AS_CHECK_BOX);
	        // The initial check state mirrors the current mode: any mode other than FullOutline
	        // shows as checked.
	        setChecked(ResourceAssociationsMode.getCurrentViewMode() != ResourceAssociationsMode.FullOutline);
	    }
	    protected void doRun() {
	        // Checked maps to RelevantComponentsGrouped and unchecked to FullOutline, so no other
	        // mode can be set here.
	        ResourceAssociationsMode.setCurrentViewMode(isChecked() ? ResourceAssociationsMode.RelevantComponentsGrouped : ResourceAssociationsMode.FullOutline);
	    }
	}
	
	private Action initToggleSmartModeAction() {
	    Action result = new SmartModeToggleAction(ACTION_TOGGLE_SMART_MODE_ID);
	    result.setToolTipText(ACTION_TOGGLE_SMART_MODE_TEXT);
	    result.setImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_TOGGLE_SMART_MODE_EN_IMG));
	    result.setDisabledImageDescriptor(imageRepository.getObjectImageDescriptor(ACTION_TOGGLE_SMART_MODE_DIS_IMG));
	    return result;
	}

	public void dispose() {
	    // The theme listener is removed before the part itself is disposed.
	    removeThemeChangedListener();
	    super.dispose();
	}
	
	private void initializeThemeChangedListener() {
	    IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
	    // Repaints only for theme properties whose names start with "com.lanrira". If the composite
	    // does not exist, the listener unregisters itself.
	    themeChangedListener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (navigatorComposite != null) {
                    if (event.getProperty().startsWith("com.lanrira")) {
                        navigatorComposite.refreshPainters();
                    }
                } else {
                    removeThemeChangedListener();
                }
            }
       };
	    // The listener is registered with the workbench-wide theme manager, so the field keeps the
	    // reference needed to remove it in removeThemeChangedListener.
	    themeManager.addPropertyChangeListener(themeChangedListener);
	}
	
	private void removeThemeChangedListener() {
        // Called both from dispose and from the listener itself; clearing the field makes any
        // second call a no-op.
        if (themeChangedListener != null) {
            IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
            themeManager.removePropertyChangeListener(themeChangedListener);
            themeChangedListener = null;
        }
	}
	
	public void setFocus() {
		// The composite is null until createActivePartControl has run.
		if (navigatorComposite != null) {
			navigatorComposite.setFocus();
		}
	}
	
	public NavigatorComposite getNavigatorComposite() {
		return navigatorComposite;
	}

    /**
     * Each action is null-checked because it may not be created yet. The composite is skipped
     * while it does not exist yet.
     */
    protected void setUserInteraction(boolean enabled) {
        userInteraction = enabled;
        if (syncEditorToNavigatorAction != null && searchAction != null) {
            // The editor-to-navigator toggle also stays disabled while the search action is
            // checked: enabled true with search checked gives false, enabled true with search
            // unchecked gives true.
            syncEditorToNavigatorAction.setEnabled(enabled && !searchAction.isChecked());
        }
        if (syncNavigatorToEditorAction != null) {
            syncNavigatorToEditorAction.setEnabled(enabled);
        }
        if (openVisualizationAction != null) {
            openVisualizationAction.setEnabled(enabled);
        }
        if (searchAction != null) {
            searchAction.setEnabled(enabled);
        }
        if (toggelSmartModeAction != null) {
            toggelSmartModeAction.setEnabled(enabled);
        }
        if (filterSelector != null) {
        	filterSelector.setEnabled(enabled);
        }
        if (navigatorComposite != null) {
            navigatorComposite.setEnabled(enabled);
        	// Redrawing the whole client area with all set to true also repaints child controls,
        	// so the new enabled state shows at once.
        	Rectangle bounds = navigatorComposite.getClientArea();
            navigatorComposite.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
        }
    }

    /**
     * Needs createActivePartControl to have run. If the first pane already shows a SearchPanel on
     * top it only takes focus; otherwise the search action is checked and run, then the composite
     * is packed to fit the new panel.
     */
    public void showSearch() {
        NavigatorPane firstPanel = navigatorComposite.getView(0);
        if (firstPanel != null && firstPanel.getTopPanel() instanceof SearchPanel) {
            firstPanel.setFocus();
        } else {
            // The check state is set before run so the action runs in its opened state.
            searchAction.setChecked(true);
            searchAction.run();
            navigatorComposite.pack();
        }
    }
    
    /**
     * Closes the search only when the first pane's top panel is a SearchPanel, by unchecking and
     * running the search action; otherwise nothing happens.
     */
    public void clearTopPanel() {
        NavigatorPane firstPanel = navigatorComposite.getView(0);
        if (firstPanel != null && firstPanel.getTopPanel() instanceof SearchPanel) {
            searchAction.setChecked(false);
            searchAction.run();
        }
    }

	public NavigatorWorkbenchListner getWorkbenchListner() {
		return workbenchListner;
	}

	public boolean isEnabled() {
		// Reports false when the composite was never created or is disposed, instead of asking a
		// disposed widget.
		return navigatorComposite != null && !navigatorComposite.isDisposed() ? navigatorComposite.isEnabled() : false;
	}

	/**
	 * Clears the first pane's input, but leaves it as is while a SearchPanel is on top so an open
	 * search keeps its state.
	 */
	public void reset() {
		NavigatorPane firstPanel = navigatorComposite.getView(0);
		if ((firstPanel != null) && !(firstPanel.getTopPanel() instanceof SearchPanel)){
			firstPanel.setInputElement(null);
		}
		
	}
    
}

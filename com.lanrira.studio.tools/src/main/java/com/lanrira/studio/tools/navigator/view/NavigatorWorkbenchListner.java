/*
 * Keeps the navigator's first pane in step with editor selections and analysis runs, and serves as
 * the switch for editor-to-navigator syncing. init must be called once with the composite and view
 * part; it registers the object with the workbench controller and with ResourceAssociationsMode,
 * and the composite's dispose listener undoes both through dispose. While an analysis runs, the
 * view part's controls are disabled and resource selections are not applied to the pane. When the
 * composite is hidden or disabled, or syncing is off, a selection only marks the composite dirty.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IAnalysisListener;
import com.lanrira.studio.tools.control.IEditorSelectionListener;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IResourceAdapter;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IViewSite;

/**
 * Coordinates the navigator with the active editor 
 * when a new resource is selected.
 */
public class NavigatorWorkbenchListner implements IEditorSelectionListener, IAnalysisListener, ISynchronizer {

	protected static final Log logger = LogFactory.getLog(NavigatorWorkbenchListner.class);

	private NavigatorComposite navigatorComposite = null;
	private NavigatorResourcePane resourceViewer = null;

	/**
	 * True from analysisStarted until analysisFinished.
	 */
	private boolean inAnalysis = false;
	private boolean syncEnabled = true;
	/**
	 * Compared by identity with the next selected resource, to skip repeated Dirty events for the
	 * same resource.
	 */
	private IResource lastResource = null;

	private NavigatorViewPart navigatorViewPart = null;
	

	// -------------------------------------------------------------------------
	// constructor
	// -------------------------------------------------------------------------

	public NavigatorWorkbenchListner() {
	}

	// -------------------------------------------------------------------------
	// init ; dispose
	// -------------------------------------------------------------------------

	public void init(NavigatorComposite navigatorComposite, NavigatorViewPart navigatorViewPart, IViewSite viewSite) {
		this.navigatorViewPart = navigatorViewPart;
		navigatorComposite.setWorkbenchListner(this);
		this.navigatorComposite = navigatorComposite;
		// The first view is cast to NavigatorResourcePane; init fails with a ClassCastException if
		// view 0 is another pane type.
		resourceViewer = (NavigatorResourcePane) navigatorComposite.getView(0);
        Activator.getWorkbenchController().addListener(this, viewSite);
	    navigatorComposite.addDisposeListener(new DisposeListener() {
	        public void widgetDisposed(DisposeEvent e) {
	            dispose();
	        }
	    });
        // Registers for mode changes; removed again in dispose.
        ResourceAssociationsMode.addRefresher(this);
    }

    public void dispose() {
        // The controller may already be gone when the widget is disposed late, so it is checked
        // before removing this listener.
        if (Activator.getWorkbenchController() != null) {
            Activator.getWorkbenchController().removeListener(this);
        }
        ResourceAssociationsMode.removeRefresher(this);
    }
	
	public void analysisStarted() {
	    inAnalysis = true;
        navigatorViewPart.setUserInteraction(false);
        // Drops the fetcher's current job so no result from before the analysis lands in the pane.
        navigatorComposite.getFetcher().clearCurrentJob();
	}
	
    public void analysisFinished() {
        if (logger.isTraceEnabled()) {
            logger.trace(new StringBuilder()
                .append("analysisFinished, inAnalysis: ").append(inAnalysis)
                .append(", navCompEnabled: ").append(navigatorComposite.isEnabled())
                .append(", navCompVisible: ").append(navigatorComposite.isVisible())
                .append(", navCompDirty: ").append(navigatorComposite.isDirty())
                .toString());
        }
        inAnalysis = false;
        navigatorViewPart.setUserInteraction(true);
        // A visible composite is refreshed through the controller when syncing is on, or else
        // restored with recover; the pane's new input then becomes lastResource, or null when it
        // is not a resource adapter. A hidden composite is only marked dirty.
        if (navigatorComposite.isVisible()) {
            if (syncEnabled) {
                refresh();
            } else {
                navigatorComposite.recover();
            }
            INavigatorObject resourceInput = resourceViewer.getInputElement();
            if (resourceInput instanceof IResourceAdapter) {
                lastResource = ((IResourceAdapter) resourceInput).getResource();
            } else {
                lastResource = null;
            }
        } else {
            navigatorComposite.markDirty();
        }
    }

	public void editorSelectionChanged(IResource resource, int startPosition, ResourceState resourceState) {
		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder()
				.append("editorSelectionChanged, navComEnabled: ").append(navigatorComposite.isEnabled())
				.append(", navCompVisible: ").append(navigatorComposite.isVisible())
				.append(", syncEnabled: ").append(syncEnabled)
				.toString());
		}
		if (syncEnabled && navigatorComposite.isVisible() && navigatorComposite.isEnabled()) {			
			// A null resource or one in the Errors state clears the pane even during an analysis.
			if (resource == null || resourceState == ResourceState.Errors) {
				resourceViewer.setInputElement(null);
			} else if (!inAnalysis) {
				if (resourceState == ResourceState.Dirty 
					&& lastResource == resource) {
					// ignore events for a dirty resource that was already the last selected one
				} else {
					doEditorSelectionChanged(resource, startPosition, resourceState);
				}
			}
		} else {
			// Any selection while syncing is off, or the composite is hidden or disabled, only
			// marks it dirty.
			navigatorComposite.markDirty();
		}
		// Recorded in every branch, including skipped and dirty-only ones.
		lastResource = resource;
	}
		
	private void doEditorSelectionChanged(IResource resource, int startPosition, ResourceState resourceState) {
		// The start position is used only for a Clean resource; a Dirty resource selected at
		// position 120 is shown at position 0.
		int actualStartPosition = resourceState == ResourceState.Clean ? startPosition : 0;
		resourceViewer.setResourceLocation(resource, actualStartPosition);
	}

	// -------------------------------------------------------------------------
	// ISynchronizer interface
	// -------------------------------------------------------------------------
	
    public boolean isListening() {
        return syncEnabled;
    }
    
    public void refresh() {
        if (logger.isTraceEnabled()) {
        	logger.trace(new StringBuilder().append("refresh, syncEnabled: ").append(syncEnabled).toString());
        }
        if (syncEnabled) {
            Activator.getWorkbenchController().refresh();
        }
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }
    
    public void setSyncEnabled(boolean syncEnabled, boolean refreshIfNeeded) {
        boolean wasEnabled = this.syncEnabled;
        this.syncEnabled = syncEnabled;
        // Refreshes only on an off-to-on change with refreshIfNeeded true; enabling an already
        // enabled sync or disabling it never refreshes.
        if (refreshIfNeeded && !wasEnabled && syncEnabled) {
            refresh();
        }
    }
}

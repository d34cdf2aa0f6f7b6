/*
 * Sends the navigator composite's input objects to the visualizer view, which is opened or
 * activated through the workbench page of the containing view. Nothing happens when the composite
 * is empty or the view cannot be obtained. Failures are logged, not thrown.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.AbstractLanriraAction;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.visualizer.view.IObjectsVisualizer;

import java.util.List;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;

/**
 * An action performing the visualize action on the navigator view. 
 *
 */
public class VisualizeAction extends AbstractLanriraAction {

    /**
     * The view where the action is used.
     */
    private IViewPart containingView = null;

    /**
     * The navigator composite.
     */
    private NavigatorComposite navigatorComposite = null;

    /**
     * Creates a new VisualizeAction object.
     * @param containingView The containing view.
     * @param actionId The action id.
     */
    public VisualizeAction(NavigatorViewPart containingView, String actionId) {
        super(actionId);

        this.containingView = containingView;
        // The composite is taken once here and reused on every run.
        navigatorComposite = containingView.getNavigatorComposite();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doRun() {
        if (!navigatorComposite.isEmpty()) {
        	IObjectsVisualizer currentVisualizer = getVisualizer();
        	if (currentVisualizer != null) {
                // All input objects of the composite are passed, not a selection computed here.
                List<INavigatorObject> selectedObjects = navigatorComposite.getInputObjects();
        		currentVisualizer.visualize(selectedObjects);
        	}
        }
    }
    
    /**
     * @return The visualizer.
     */
    private IObjectsVisualizer getVisualizer() {
    	IObjectsVisualizer result = null;
    	
    	if ((containingView != null) && (containingView.getViewSite() != null)) {
    		try {
    			// showView creates the view if needed and brings it to the front. A
    			// PartInitException is caught below and leaves the result null.
    			IViewPart visualizerView = containingView.getViewSite().getWorkbenchWindow().getActivePage().showView("com.lanrira.studio.tools.visualizer");
    			if (visualizerView instanceof IObjectsVisualizer) {
    				result = (IObjectsVisualizer)visualizerView;
    			} else {
    				// A view with that id that is not an IObjectsVisualizer yields null, so doRun
    				// does nothing.
    				logger.error("Visualizer of wrong type");
    			}
    		} catch (PartInitException e) {
    			logger.error("Failed to open visualizer", e);
    		}
    	}
    	
    	if (logger.isTraceEnabled() && (result != null)) {
    		logger.trace("Visualizer retrieved successfully");
    	}
    	
    	return result;
		
	}
}

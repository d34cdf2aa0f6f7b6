/*
 * Shows a resource's associated objects in a navigator pane and selects the one matching a source
 * position. setResourceLocation reuses, recovers or creates the resource adapter used as pane
 * input, then queues a post-fetch job that picks the selection. That job takes the adapter's own
 * initial selection, else the component found via the closest selectable association or the
 * closest declared component at the position, else the first listed object. When a component is
 * chosen, the next view is queued to select the matching association. A view-mode signature stored
 * with each adapter input forces a fresh adapter whenever display options change.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.IObjectAdapterCreator;
import com.lanrira.studio.tools.navigator.model.IResourceAdapter;
import com.lanrira.studio.tools.navigator.model.ResourceAssociationsMode;

import java.util.List;

public class NavigatorResourcePane extends NavigatorPane {

    /**
     * Must be set before a resource arrives that has no reusable adapter, since createAdapter is
     * called without a null check.
     */
    private IObjectAdapterCreator resourceAdapterCreator = null;

    /**
     * Signature captured when the current resource adapter became input; it is null otherwise, and
     * null never equals a computed signature, so no adapter is reused then.
     */
    private String adapterViewMode = null;

    public NavigatorResourcePane(NavigatorComposite parent, int viewIndex) {
        super(parent, viewIndex);
    }

    public void setResourceAdapterCreator(IObjectAdapterCreator resourceAdapterCreator) {
        this.resourceAdapterCreator = resourceAdapterCreator;
    }

    private IResourceAdapter getCurrentResourceAdapter() {
        IResourceAdapter result = null;

        Object currInput = getInputElement();
        if (currInput instanceof IResourceAdapter) {
            result = (IResourceAdapter) currInput;
        }

        return result;
    }

    protected void setResourceLocation(final IResource resource, final int location) {
        getNavigatorComposite().cancelDirty();
        
        setResourceAdapter(resource, location);
        // Selection is deferred to a post-fetch job because selectComponent searches the pane
        // items, which exist only after fetching.
        addPostFetchJob(new Runnable() {
            public void run() {
                doSetResourceLocation(resource, location);
            }
        });
    }

    private void doSetResourceLocation(IResource resource, int location) {
        // The input is read again at job time; it is null when setResourceLocation was given no
        // resource.
        IResourceAdapter resourceAdapter = getCurrentResourceAdapter();
        if (resourceAdapter == null) {
            if(logger.isTraceEnabled()) {
                logger.trace(formatToLog("doSetResourceLocation: no resource adapter found, resource: " + resource + ", location: " + location));
            }
        } else {
            // An initial selection supplied by the adapter takes precedence over any position
            // lookup.
            INavigatorObject selectedSubObject = resourceAdapter.getInitialSelection();
            if (selectedSubObject != null) {
                if(logger.isTraceEnabled()) {
                    logger.trace(formatToLog("doSetResourceLocation: " + "using initial selection from adapter, resource: " + resource + ", location: " + location));
                }
                setSelection(selectedSubObject);
            } else {
                if(logger.isTraceEnabled()) {
                    logger.trace(formatToLog("doSetResourceLocation: " + "starting full lookup, resource: " + resource + ", location: " + location));
                }
                IComponent selectedComponent = null;
                IAssociation selectedAssociation = null;

                // Only positive locations are looked up; zero or negative ones fall through to
                // selecting the first component.
                if (location > 0 && location != 0) {
                    selectedAssociation = findSelectedAssociation(resource, location);
                    if (selectedAssociation != null) {
                        selectedComponent = findComponentFromAssociation(selectedAssociation,
                                resource, location);
                        // findComponentFromAssociation returns null only when neither end lies in
                        // this resource, and the association is dropped with it so the next view
                        // is not asked to select it.
                        if(selectedComponent == null) selectedAssociation = null;
                    }

                    if (selectedComponent == null) {
                        selectedComponent = findSelectedComponent(resource, location);
                    }
                }

                if (selectedComponent == null) {
                    if(logger.isTraceEnabled()) {
                        logger.trace(formatToLog("doSetResourceLocation could not locate selected component, selecting the first component"));
                    }
                    selectFirstComponent(resourceAdapter);
                } else {
                    if(logger.isTraceEnabled()) {
                        logger.trace(formatToLog("doSetResourceLocation found component: " + selectedComponent + ", association: " + selectedAssociation));
                    }
                    selectComponent(resourceAdapter, selectedComponent);
                    final IAssociation finalSelectedAssociation = selectedAssociation;
                    final IComponent finalSelectedComponent = selectedComponent;
                    NavigatorPane nextView = getNextView();
                    // Queued on the next view so it runs after that view has fetched its items;
                    // the association passed may be null.
                    nextView.addPostFetchJob(new Runnable() {
                        public void run() {
                            nextView.selectAssociation(finalSelectedAssociation, finalSelectedComponent);
                        }
                    });
                }
            }
        }
    }

    private void setResourceAdapter(IResource resource, int location) {
        IResourceAdapter newAdapter = null;
        IResourceAdapter currentAdapter = getCurrentResourceAdapter();

        // An adapter is reused only for the same resource under the same view mode and, in
        // location-aware modes, the same mapped location.
        if (matchesResourceLocation(resource, location)) {
            newAdapter = currentAdapter;
            if(newAdapter != null) {
                if(!newAdapter.isValid()) {
                    if(logger.isTraceEnabled()) logger.trace("setResourceAdapter - current adapter invalid, recovering");
                    // recover may yield a different adapter object; a null or still-invalid result
                    // leaves newAdapter null so a new one is created.
                    newAdapter = (IResourceAdapter) newAdapter.recover();
                    if(newAdapter == null) {
                        if(logger.isTraceEnabled()) logger.trace("setResourceAdapter - failed to recorer adapter, will be recreated");
                    } else if(!newAdapter.isValid()) {
                        if(logger.isTraceEnabled()) logger.trace("setResourceAdapter - recovered adapter is not valid, will be recreated");
                        newAdapter = null;
                    }
                }
            }
        }

        // With a null resource no adapter is created, so the input becomes null if it was not
        // already.
        if (newAdapter == null && resource != null) {
            newAdapter = (IResourceAdapter) resourceAdapterCreator.createAdapter(resource);
            newAdapter.setLocation(adapterLocation(location));
        }

        // The input is replaced only on an identity change, so a reused adapter keeps the existing
        // pane items.
        if (newAdapter != currentAdapter) {
            setInputElement(newAdapter);
        }
    }

    private static int adapterLocation(int location) {
        // Positive locations pass through, negative ones become 0 and zero becomes 1; for example
        // 57 gives 57, -3 gives 0 and 0 gives 1.
        return location > 0 ? location : (location < 0 ? 0 : 1);
    }

    @Override
    public void setInputElement(INavigatorObject inputElement) {
        if(inputElement instanceof IResourceAdapter) {
            // Recording the signature lets matchesResourceLocation detect a later change of
            // display options.
            adapterViewMode = getViewModeSignature();
        } else {
            adapterViewMode = null;
        }
        super.setInputElement(inputElement);
    }

    // a string that changes whenever any display option affecting the adapter changes
    private String getViewModeSignature() {
        String result = null;
        StringBuilder sb = new StringBuilder();
        
        // The four values are concatenated without separators, in this fixed order.
        sb.append(ResourceAssociationsMode.getCurrentViewMode());
        sb.append(ResourceAssociationsMode.isShowGrouped());
        sb.append(ResourceAssociationsMode.isShowOnlyContained());
        sb.append(NavigatorMenu.isShowSubNodesInPane());
        
        result = sb.toString();
        
        return result;
    }

    private boolean matchesResourceLocation(IResource resource, int location) {
        boolean result = false;

        Object currInput = getInputElement();

        // A changed signature makes the result false, which forces setResourceAdapter to build a
        // new adapter.
        if(!getViewModeSignature().equals(adapterViewMode)) {
            if(logger.isTraceEnabled()) logger.trace("View mode changed, clearing pane");
        } else if (currInput instanceof IResourceAdapter) {
            IResourceAdapter currResourceAdapter = (IResourceAdapter) currInput;
            IResource currResource = currResourceAdapter.getResource();
            if (currResource.equals(resource)) {
                if(ResourceAssociationsMode.getCurrentViewMode().isLocationAware()) {
                    result = currResourceAdapter.getLocation() == adapterLocation(location);
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    private void selectFirstComponent(IResourceAdapter resourceAdapter) {
        INavigatorObject firstComponent = null;
        
        if(resourceAdapter != null) {
            List<? extends INavigatorObject> objects = resourceAdapter.getAssociatedObjects();
            // A null or empty list leads to setSelection(null).
            if (objects != null && !objects.isEmpty()) {
                firstComponent = objects.get(0);
            }
        }

        setSelection(firstComponent);
    }

    private IObjectAdapter selectComponent(IObjectAdapter resourceAdapter, IComponent component) {
        IObjectAdapter result = null;

        // When pane items are not built yet, no match is found and the selection is set to null.
        if(paneItems != null) {
            if(logger.isTraceEnabled()) logger.trace(formatToLog("select component lookup, association: " + component));
            for (NavigatorPaneItem currItem : paneItems) {
    
                INavigatorObject currObject = currItem.getElement();
                if (currObject instanceof IObjectAdapter) {
                    // Matching uses equals on the wrapped object and the first matching item wins.
                    if (component.equals(((IObjectAdapter) currObject).getObject())) {
                        result = (IObjectAdapter) currObject;
                        break;
                    }
                }
            }
        }

        setSelection(result);

        return result;
    }

    private IComponent findSelectedComponent(IResource resource, int position) {
        List<IComponent> components = resource.getDeclaredComponentsAt(position);
        // Of the components declared at the position, the one starting closest before it is
        // chosen.
        return componentsSearcher.findClosestObject(components, position);
    }

    private IComponent findComponentFromAssociation(IAssociation association, IResource resource,
            int position) {
        IComponent result = null;

        IComponent from = association.getFromComponent();
        IComponent to = association.getToComponent();

        // Picks the end declared in this resource; when both are, the one whose start lies nearest
        // at or before the position. With position 100, from at 40 and to at 80 the distances are
        // 60 and 20, so to wins; with to at 120 its distance is -20 and from is kept.
        if (resource.equals(from.getSourceResource())) {
            result = from;
            if (resource.equals(to.getSourceResource())) {
                int fromDistance = position - from.getSourceStartPosition();
                int toDistance = position - to.getSourceStartPosition();

                if (toDistance >= 0) {
                    if (fromDistance > toDistance || fromDistance < 0) {
                        result = to;
                    }
                }
            }
        } else if (resource.equals(to.getSourceResource())) {
            result = to;
        }

        return result;
    }

    private IAssociation findSelectedAssociation(IResource resource, int position) {
        List<IAssociation> associations = resource.getDeclaredAssociationsAt(position);
        IAssociation result = associationsSearcher.findClosestObject(associations, position);
        // only extends and uses associations are selectable
        if(result != null) {
            switch (result.getAssociationType().getAssociationCategory()) {
            case Extends:
            case Uses:
                break;
            default:
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Picks the object whose start lies nearest at or before a position, breaking ties by the
     * nearest end. At position 50, with B spanning 45 to 100 listed before C spanning 45 to 70,
     * both have start distance 5, and C replaces B because its end distance 20 is below 50.
     */
    private static class LocatableObjectSearcher<LOCATABLE extends ILocatableModelObject> {

        LOCATABLE findClosestObject(List<LOCATABLE> objects, int position) {
            LOCATABLE result = null;
            int resultToDistance = 0;
            int resultFromDistance = 0;

            if (objects != null) {
                for (LOCATABLE object : objects) {
                    boolean useCurrent = false;
                    int currToDistance = position - object.getSourceStartPosition();
                    int currFromDistance = object.getSourceEndPosition() - position;

                    // Every candidate is expected to start at or before the position.
                    assert(currToDistance >= 0);
                    // The first object is always taken because result starts null, so the zero
                    // initial distances never decide anything.
                    if (result == null || (currToDistance < resultToDistance)) {
                        useCurrent = true;
                    } else if (currToDistance == resultToDistance) {
                        useCurrent = resultFromDistance > currFromDistance;
                    }

                    if (useCurrent) {
                        result = object;
                        resultToDistance = currToDistance;
                        resultFromDistance = currFromDistance;
                    }
                }
            }

            return result;
        }
    }

    /**
     * The searchers keep no state, so one static instance per type is shared by all panes.
     */
    private static final LocatableObjectSearcher<IAssociation> associationsSearcher = new LocatableObjectSearcher<IAssociation>();
    private static final LocatableObjectSearcher<IComponent> componentsSearcher = new LocatableObjectSearcher<IComponent>();
}

/*
 * Turns a resource adapter into adapters for the components its resource declares. An optional
 * hierarchy organizer can reorganize the list, and the list can optionally be nested under a fresh
 * adapter for the resource itself. getAssociatedObjects is the entry point. It calls
 * createAdaptersForResource, which subclasses override with location-aware versions, and the
 * shared createComponentAdapter. Collaborators are injected through setters.
 * componentAdapterCreator must be set before any resource with components is processed, because
 * every component adapter comes from it.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides base implementation for a resource "local potiton" navigation.
 * The original model object is an object adapter that wraps on resource
 * 
 * The produced association objects should be 
 * similar to "local position" provider that associates components
 * to which the selection is currently inside, though it
 * also needs to work when selection is cleared 
 *  
 *
 */
public class ResourceAssociationsProvider extends
		AbstractObjectAssociationsProvider {

	/**
	 * Label provider for the wrapping resource node only; it may stay null.
	 */
	private IObjectLabelProvider resourceLabelProvider = null;
	private IObjectOrganizer hierarchyOrganizer = null;
	/**
	 * Defaults to wrapping results under a resource node, so the tree root is the resource.
	 */
	private boolean showResource = true;
	private ITargetComponentAdapterCreator componentAdapterCreator = null;
	
	
	public ResourceAssociationsProvider() {
	}
	
	public void setResourceLabelProvider(IObjectLabelProvider resourceLabelProvider) {
		this.resourceLabelProvider = resourceLabelProvider;
	}
	
	public void setHierarchyOrganizer(IObjectOrganizer hierarchyOrganizer) {
		this.hierarchyOrganizer = hierarchyOrganizer;
	}
	
	public void setShowResource(boolean showResource) {
		this.showResource = showResource;
	}
	
	public void setComponentAdapterCreator(ITargetComponentAdapterCreator componentAdapterCreator) {
		this.componentAdapterCreator = componentAdapterCreator;
	}
	
	/**
	 * Delegates to the adapter creator, so it requires componentAdapterCreator to be set.
	 */
	protected IObjectLabelProvider getComponentLabelProvider() {
		return componentAdapterCreator.getLabelProvider();
	}

	/**
	 * Any object that is not an IResourceAdapter yields null. For a resource with showResource
	 * true, the result is never null: it is a one-element list holding the resource node, which
	 * may have no children.
	 */
	@Override
	public List<IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject) {
		List<IObjectAdapter> results = null;
		if (mainObject instanceof IResourceAdapter) {
			IResourceAdapter resourceAdapter = (IResourceAdapter)mainObject; 
			results = createAdaptersForResource(resourceAdapter);
			if ((results != null) && (hierarchyOrganizer != null))
				results = (List<IObjectAdapter>)hierarchyOrganizer.organizeObjects(results, IObjectOrganizer.UsageScenario.SubObjects);
            if (showResource)
            	results = groupResultsUnderResource(results, resourceAdapter);
		}
		return results;
	}
	
	/**
	 * Reuses the incoming list. Three component adapters, for example, become sub objects of the
	 * new resource adapter, the list is cleared, and it then holds only that adapter. A null input
	 * gets a new list of capacity one.
	 */
	private List<IObjectAdapter> groupResultsUnderResource(List<IObjectAdapter> results, IResourceAdapter resourceAdapter) {
		ResourceAdapter mainAdapter = new ResourceAdapter(resourceAdapter.getResource(), null, resourceLabelProvider); 
	    if (results == null)
	    	results = new ArrayList<IObjectAdapter>(1);
	    else if (! results.isEmpty()) {
	    	for(IObjectAdapter objectAdapter: results) 
	    		mainAdapter.addSubObject(objectAdapter);
	    	results.clear();
	    }
		results.add(mainAdapter);
		return results;
	}

	/**
	 * Returns null rather than an empty list when nothing is declared, which lets
	 * getAssociatedObjects skip the organizer.
	 */
	protected List<IObjectAdapter> createAdaptersForResource(IResourceAdapter resourceAdapter) {
		List<IComponent> components = resourceAdapter.getResource().getDeclaredComponents();
		if ((components != null) && (! components.isEmpty())) {
			List<IObjectAdapter> results = new ArrayList<IObjectAdapter>(components.size());
			for(IComponent component: components)
				results.add(createComponentAdapter(component, null, null)); // TODO somehow associations need to be provided (!) 
			return results;
 		} else
			return null;
	}
	
	/**
	 * A non-null association selects the creator's target-component path, and a null one selects
	 * the plain adapter path. Both results are cast, so the creator must return hierarchical
	 * adapters.
	 */
	protected IHierarchicalObjectAdapter createComponentAdapter(IComponent component, 
			                                                    IAssociation originalAssociation, IObjectLabelProvider anyLabelProvider) {
		IHierarchicalObjectAdapter result = null;
		if (originalAssociation != null)
			// this code path is executed by the sub classes
			result = (IHierarchicalObjectAdapter)componentAdapterCreator.createTargetComponentAdapter(component, originalAssociation, null, anyLabelProvider);
		else
			result = (IHierarchicalObjectAdapter)componentAdapterCreator.createAdapter(component, null, anyLabelProvider);
		return result;
	}

}

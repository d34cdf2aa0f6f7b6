/*
 * Builds the grouped tree for a resource at a caret location: up to three virtual group nodes
 * titled Components, Associations and More Associations. Components covering the location are
 * sorted outermost first, which makes the last one the innermost. Associations leaving that
 * innermost component go to Associations. Associations leaving other components go to More
 * Associations, but only when the show-only-contained preference is off. With no components, all
 * titled associations at the location form a single Associations group. One adapter is marked
 * selected: the first direct association, or else the innermost component.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class needs
 * to produce a more complex structure, which includes three object groups: 
 * - list of components 
 * - list of association.
 * - secondary list of associations 
 *
 */
public class ResourceLocationGroupsAssociationsProvider extends
		ResourceLocationAssociationsProvider {
	
	private static final String TITLE_COMPONENTS = "Components";
	private static final String TITLE_ASSOCIATIONS = "Associations";
	private static final String TITLE_MORE_ASSOCIATIONS = "More Associations";
	/**
	 * Shared by all group nodes, and may remain null.
	 */
	private IObjectLabelProvider groupsLabelProvider = null;
		
	public void setGroupsLabelProvider(IObjectLabelProvider groupsLabelProvider) {
		this.groupsLabelProvider = groupsLabelProvider;
	}
	
	@Override
	protected List<IObjectAdapter> createAdaptersForResource(IResourceAdapter resourceAdapter) {
		List<IObjectAdapter> result = null;
		IResource resource = resourceAdapter.getResource();
		int location = resourceAdapter.getLocation();
		// A location of zero or less produces null, so no tree is built without a caret position.
		if ((resource != null) && (location > 0)) {
		    // Find components...
			List<IComponent> components = getComponentsAtLocation(resource, location);
			
			IObjectAdapter lastComponentAdapter = null;
			if ((components != null) && (! components.isEmpty())) {
                // Now add components and find associations
				Collections.sort(components, componentsComparator);
				List<IObjectAdapter> componentsAdapters = new ArrayList<IObjectAdapter>(components.size());
				for(IComponent component: components)
					componentsAdapters.add(createComponentAdapter(component, null, null)); // TODO somehow associations need to be provided (!) 
				// Captured before organizing, so it refers to the innermost component whatever
				// order the organizer returns.
				lastComponentAdapter = componentsAdapters.get(componentsAdapters.size()-1);
				// Hm... We need to organize components ...
				if (componentsOrganizer != null)
					componentsAdapters = (List<IObjectAdapter>)componentsOrganizer.organizeObjects(componentsAdapters, IObjectOrganizer.UsageScenario.SubObjects);
				// Capacity three: one slot for each possible group.
				result = new ArrayList<IObjectAdapter>(3);
				result.add(createComponentsGroup(TITLE_COMPONENTS, componentsAdapters));
			}
			
			// result is still null only when no component was found at the location or at position
			// 0.
			if (result == null) {
				// Hm... no components found.  Let's just try to find all 
				// the relevant associations regardless of whatever might be a source for them...
				List<IObjectAdapter> allAssociations = getAssociatedComponentsAdaptersStraight(resource, location);
				if (allAssociations != null) {
					result = new ArrayList<IObjectAdapter>(1);
					result.add(createComponentsGroup(TITLE_ASSOCIATIONS, allAssociations));
				}
			} else
			    result = addAssociatedComponentsAdapters(resource, location, components, lastComponentAdapter, result);
		}
		return result;
	}
	
	/**
	 * Associations whose target is itself one of the listed components are skipped, so no
	 * component appears twice. With components [Class, Method] sorted outer to inner, an
	 * association from Method to X goes to Associations and is selected if it is the first. One
	 * from Class to Y goes to More Associations, or is dropped when only contained associations
	 * are shown.
	 */
	private List<IObjectAdapter> addAssociatedComponentsAdapters(IResource resource, int location,
			List<IComponent> components, IObjectAdapter lastComponentAdapter, List<IObjectAdapter> result) {
		assert components != null;
		assert lastComponentAdapter != null;
		assert result != null;
		List<IObjectAdapter> directAssociations = null;
		List<IObjectAdapter> otherAssociations = null;
		// Reading the preference through the enum may trigger its lazy initialization and a
		// refresh.
		boolean keepOtherAssociation = ! ResourceAssociationsMode.isShowOnlyContained();
		boolean foundSelection = false;
	    List<IAssociation> associations = resource.getDeclaredAssociationsAt(location);
	    IComponent lastComponent = components.get(components.size()-1);
	    if (associations != null) {
	    	if (! associations.isEmpty()) {
	    		Collections.sort(associations, associationsComparator);
	    		for(IAssociation association: associations) {
	    			IComponent toComponent = association.getToComponent();
	            	if (! components.contains(toComponent)) {
	            		IObjectLabelProvider associationLabelProvider = getLabelProvider(association.getAssociationType());
	    				if (associationLabelProvider != NO_LABEL_PROVIDER) {
				    	    IHierarchicalObjectAdapter adapter = createComponentAdapter(toComponent, association, associationLabelProvider);
	    						IComponent fromComponent = association.getFromComponent(); 
	    					// Identity comparison: only an association whose source is exactly the
	    					// innermost component counts as direct.
	    					if (lastComponent == fromComponent) {
	    						if (directAssociations == null)
	    							directAssociations = new ArrayList<IObjectAdapter>(associations.size());
	    						directAssociations.add(adapter);
	    						if (! foundSelection) {
	    							adapter.setSelected(true);
	    							foundSelection = true;
	    						}
	    					} else if (keepOtherAssociation) {
	    						if (otherAssociations == null)
	    							otherAssociations = new ArrayList<IObjectAdapter>(associations.size());
	    						otherAssociations.add(adapter);
	    					}
	    				}
	            	}
	    		}
	    	}
	    }
	    
	    // Guarantees a selection even when there are no direct associations.
	    if (! foundSelection)	    	
	    	lastComponentAdapter.setSelected(true);
	    if (directAssociations != null)
	    	result.add(createComponentsGroup(TITLE_ASSOCIATIONS, directAssociations));
	    if (otherAssociations != null)
	    	result.add(createComponentsGroup(TITLE_MORE_ASSOCIATIONS, otherAssociations));
	    
		return result;
	}

	/**
	 * Each group is a fresh virtual node; the adapter list becomes its associated objects without
	 * being copied here.
	 */
	private IObjectAdapter createComponentsGroup(String groupTitle, List<IObjectAdapter> adapters) {
		ComponentsGroupVnodeAdapter result = new ComponentsGroupVnodeAdapter(groupTitle, groupsLabelProvider);
		result.setAssociatedObjects(adapters);
		return result;
	}

}

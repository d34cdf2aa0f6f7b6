/*
 * Builds the outline tree for a resource at a caret location. Components covering the location,
 * sorted outermost first, become top-level adapters. Each titled association is attached as a sub
 * object under the component it leaves from. Associations from the innermost component are always
 * attached, and the first one is selected. Associations from other listed components are attached
 * only when the show-only-contained preference is off. With no components, the result is the flat,
 * sorted list of titled association adapters.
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
 * This localization based provider organizes components 
 * under their respective valid association source
 *
 */
public class ResourceLocationOutlineAssociationsProvider extends
		ResourceLocationAssociationsProvider {
	
	@Override
	protected List<IObjectAdapter> createAdaptersForResource(IResourceAdapter resourceAdapter) {
		List<IObjectAdapter> result = null;
		IResource resource = resourceAdapter.getResource();
		int location = resourceAdapter.getLocation();
		// A location of zero or less yields null.
		if ((resource != null) && (location > 0)) {
		    // Find components...
			List<IComponent> components = getComponentsAtLocation(resource, location);
			if ((components != null) && (! components.isEmpty())) {
                // Now add components and find associations
				Collections.sort(components, componentsComparator);
				result = new ArrayList<IObjectAdapter>(components.size());
				for(IComponent component: components)
					result.add(createComponentAdapter(component, null, null)); // TODO somehow associations need to be provided (!) 
			} 
			
			if (result == null) 
				// Hm... no components found.
				// Let's just try to find all 
				// the relevant associations ...
				result = getAssociatedComponentsAdaptersStraight(resource, location);
			else {
			    // Associations are attached before the organizer runs, because attaching uses
			    // indexes into result that match the sorted components list.
			    result = addAssociatedComponentsAdapters(resource, location, components, result);
				if (componentsOrganizer != null)
					result = (List<IObjectAdapter>)componentsOrganizer.organizeObjects(result, IObjectOrganizer.UsageScenario.SubObjects);
			}
		}
		return result;
	}
	
	private List<IObjectAdapter> addAssociatedComponentsAdapters(IResource resource, 
			                                                     int location,
			                                                     List<IComponent> components, 
			                                                     List<IObjectAdapter> result) {
		assert components != null;
		assert result != null;
		boolean keepOtherAssociation = ! ResourceAssociationsMode.isShowOnlyContained();
		boolean foundSelection = false;
	    List<IAssociation> associations = resource.getDeclaredAssociationsAt(location);
	    // After sorting, this index holds the innermost component.
	    int maxComponentIndex = components.size()-1;
	    if (associations != null) {
	    	if (! associations.isEmpty()) {
	    		Collections.sort(associations, associationsComparator);
	    		for(IAssociation association: associations) {
	    			IComponent toComponent = association.getToComponent();
	            	if (! components.contains(toComponent)) {
	            		IObjectLabelProvider associationLabelProvider = getLabelProvider(association.getAssociationType());
	    				if (associationLabelProvider != NO_LABEL_PROVIDER) {
					    	IObjectAdapter adapter = createComponentAdapter(toComponent, association, associationLabelProvider);
	    						IComponent fromComponent = association.getFromComponent();
	    						// indexOf returns -1 when the source is not a listed component;
	    						// such associations are dropped. With [Class, Method], a source of
	    						// Method gives index 1, which equals maxComponentIndex, so the
	    						// adapter goes under Method. A source of Class gives index 0, so
	    						// it is kept only if other associations are shown.
	    						int foundFromIndex = components.indexOf(fromComponent); 
	    					if (foundFromIndex == maxComponentIndex) {
	    						((IHierarchicalObjectAdapter)result.get(foundFromIndex)).addSubObject(adapter);
	    						if (! foundSelection) {
	    							adapter.setSelected(true);
	    							foundSelection = true;
	    						}
	    					} else if (keepOtherAssociation && foundFromIndex >= 0) {
	    						((IHierarchicalObjectAdapter)result.get(foundFromIndex)).addSubObject(adapter);
	    					}
	    				}
	            	}
	    		}
	    	}
	    }
	    
	    // Without a direct association, the innermost component's adapter is selected instead.
	    if (! foundSelection)	    	
	    	result.get(maxComponentIndex).setSelected(true);
		return result;
	}

}

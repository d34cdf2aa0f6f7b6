/*
 * Finds associations to components with the same type and name as the main component, with the
 * key's path left null. It does this only for components that have a source resource.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.tools.navigator.model.DynamicAssociationPresentationDefinition;

import java.util.List;

public class SimilarNameAssociationPresentationDefinition extends DynamicAssociationPresentationDefinition {

	protected ModelObjectKey generateAdhocKey(IComponent mainComponent) {
		ModelObjectKey result = new ComponentKey(mainComponent.getType(), getComponentName(mainComponent), null);
		return result;
	}

	private String getComponentName(IComponent mainComponent) {
		String result = mainComponent.getName();
		return result;
	}
	
	@Override
	public List<IAssociation> findMatchingAssociations(IComponent mainComponent, List<IAssociation> allAssociations) 
	{
		List<IAssociation> results = null;
		// A component without a source resource gets null with no lookup at all, rather than an
		// empty list.
		if (mainComponent.getSourceResource() != null)
		{
			results = super.findMatchingAssociations(mainComponent, allAssociations);
		}
		return results;
		
	}	

}

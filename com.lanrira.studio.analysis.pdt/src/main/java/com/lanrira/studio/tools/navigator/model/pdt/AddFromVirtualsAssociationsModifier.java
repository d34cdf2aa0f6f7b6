/*
 * Adds inbound associations supplied by a virtual resolver to a real component whose component
 * type allows multiple declarations. isRelevantFor decides whether the component qualifies, and
 * modifyAssociations then asks the resolver for extra associations and merges any it returns as
 * inbound.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.model.ComponentAssociationsProvider;

import java.util.List;

public class AddFromVirtualsAssociationsModifier  implements ComponentAssociationsProvider.IComponentAssociationsModifier {

	/**
	 * Must be set through setVirtualResolver before modifyAssociations runs, since that method
	 * calls it without a null check.
	 */
	private IVirtualResolver virtualResolver = null;
	public void setVirtualResolver(IVirtualResolver virtualResolver)
	{		
		this.virtualResolver = virtualResolver;
	}	
	
	public boolean isRelevantFor(IComponent mainComponent) {
		if ((mainComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Real) &&
		    (mainComponent.getComponentType().isMultipleDeclarations())){
			return true;
		}
		return false;
	}

	public void modifyAssociations(IComponent mainComponent,
			ComponentAssociationsProvider.ComponentAssociations componentAssociations) {
		List<IAssociation> associations = virtualResolver.findExtraInboundAssociationsForReal(mainComponent);

		// A null list from the resolver means there is nothing extra, and the collected
		// associations are left as they were.
		if (associations != null)
		{
			componentAssociations.add(associations, AssociationDirection.Inbound);
		}
	}

}

/*
 * Builds ad hoc keys for containment of virtual components and delegates the key construction to
 * the virtual resolver. isRelevantFor narrows the base check to virtual components.
 * generateAdhocKey returns null for real components and for virtuals whose full name begins with
 * "\<any type>".
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.tools.navigator.model.DynamicAssociationPresentationDefinition;

public class VirtualContainmentAssociationPresentationDefinition extends
		DynamicAssociationPresentationDefinition {
	
	/**
	 * Used only in generateAdhocKey for virtual components other than the any-type ones, and must
	 * be set before those keys are generated.
	 */
	private IVirtualResolver virtualResolver = null;
	public void setVirtualResolver(IVirtualResolver virtualResolver)
	{
		this.virtualResolver = virtualResolver;
	}

	@Override
	public boolean isRelevantFor(IComponent component)
	{
		if (super.isRelevantFor(component) && (component.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual))
		{
			return true;
		}
		return false;
	}

	protected ModelObjectKey generateAdhocKey(IComponent mainComponent) {
		ModelObjectKey result = null;
		switch (mainComponent.getDeclarationStatus())
		{
		case Real:
			break;
			
		case Virtual:
			// Any-type virtuals get no key, so no containment lookup is made for them.
			if (!mainComponent.getFullName().startsWith("\\<any type>"))
			{
				result = virtualResolver.generateVirtualContainmentKey(mainComponent);
			}
			break;
		default:
			// Any declaration status other than Real or Virtual throws instead of returning null.
			throw new UnsupportedOperationException("VirtualReferenceAssociationPresentationDefinition does not support declaration status: " + mainComponent.getDeclarationStatus());
		}
		return result;
	}

}

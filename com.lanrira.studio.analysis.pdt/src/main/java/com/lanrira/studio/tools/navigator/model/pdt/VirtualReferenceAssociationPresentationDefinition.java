package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.tools.navigator.model.DynamicAssociationPresentationDefinition;

public class VirtualReferenceAssociationPresentationDefinition extends
		DynamicAssociationPresentationDefinition {

	@Override
	public boolean isRelevantFor(IComponent component)
	{
		boolean result = super.isRelevantFor(component);
		if (result)
		{
			// Inbound applies only to virtuals and outbound only to reals. Any other direction
			// disables this definition.
			switch (this.getDirection())
			{
			case Inbound:
				result = component.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual; 
				break;
				
			case Outbound:
				result = component.getDeclarationStatus() == IComponent.DeclarationStatus.Real; 
				break;
				
			default:
				result = false;
				break;
			}
			
			
		}
		return result;
	}
	
	protected ModelObjectKey generateAdhocKey(IComponent mainComponent) {
		//Same fields as the component's own key
		ComponentKey result = new ComponentKey(mainComponent.getComponentType(), mainComponent.getName(), mainComponent.getPath());
		switch (mainComponent.getDeclarationStatus())
		{
		case Real:
		{
			//Count the reals sharing this exact signature
			result.setDeclarationStatus(IComponent.DeclarationStatus.Real);
			result.setTypeMatch(TypeMatch.Equals);
			// The count runs with the key's current settings: same type, name and path, Real
			// status and exact type match. It must be taken before the key is switched to
			// virtuals.
			int brothers = result.retreiveModelObjectsCount();
			// A count of one is taken to be the component itself. A count of zero still goes to
			// the else branch and searches for virtuals.
			if (brothers == 1)
			{
				if (logger.isTraceEnabled())
				{
					logger.trace("Suppressing VirtualReference for VSO");
				}
				//Just one, if that's the component we're looking at, it's unique, should ignore it
				result = null;
			}
			else
			{
				//More than one real shares the signature, so look for virtuals
				result.setDeclarationStatus(IComponent.DeclarationStatus.Virtual);
				// The same key object is reused, now matching virtuals at this type or above.
				result.setTypeMatch(TypeMatch.EqualsOrAbove);
			}
		}
			break;
			
		case Virtual:
		{
			//A virtual can either have no reals ("\<any type>::") or have one or more reals that invoke it
			result.setDeclarationStatus(IComponent.DeclarationStatus.Real);
			// Reals at this type or below are matched. For "\<any type>::" this may find none.
			result.setTypeMatch(TypeMatch.EqualOrBelow);
		}
			break;
		default:
			throw new UnsupportedOperationException("VirtualReferenceAssociationPresentationDefinition does not support declaration status: " + mainComponent.getDeclarationStatus());
		}
		return result;
	}

	

}

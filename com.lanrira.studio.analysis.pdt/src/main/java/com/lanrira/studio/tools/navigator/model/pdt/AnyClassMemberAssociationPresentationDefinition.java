/*
 * Builds ad hoc lookup keys that link class members declared under the "\<any type>::" path with
 * members of the same name elsewhere, then turns the components found into associations. For the
 * any-type member, a key exists only in the inbound direction and matches by type and name with no
 * path. Any other member gets a key only in the outbound direction, and that key points at the
 * any-type path. The main component is then dropped from the found components, along with any
 * virtual entry that directly follows a real entry of the same full name.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.tools.navigator.model.DynamicAssociationPresentationDefinition;

import java.util.ArrayList;
import java.util.List;

public class AnyClassMemberAssociationPresentationDefinition
		extends DynamicAssociationPresentationDefinition {

	protected ModelObjectKey generateAdhocKey(IComponent mainComponent) {
		ComponentKey result = null;
		if ("\\<any type>::".equals(mainComponent.getPath()))
		{
			// In the outbound direction the any-type member gets no key, so the method returns
			// null.
			if (this.getDirection() == AssociationDirection.Inbound)
			{
				result = new ComponentKey(mainComponent.getType(), mainComponent.getName(), null);
				result.addOrder(ComponentKey.OrderField.Path);
				result.addOrder(ComponentKey.OrderField.Name);
				result.addOrder(ComponentKey.OrderField.DeclarationStatus);
			}
		}
		else
		{
			//As a target
			if (this.getDirection() == AssociationDirection.Outbound)
			{
				result = new ComponentKey(mainComponent.getComponentType(), mainComponent.getName(), "\\<any type>::");
			}
		}
		return result;
	}

	protected List<IAssociation> createAssociationsForMatchingComponents(
			IComponent mainComponent, List<IComponent> foundObjects) {
		// Stays null when no association is created, including for an empty found list, so callers
		// receive null rather than an empty list.
		List<IAssociation> result = null;
		IComponent prevComponent = null;
		for (IComponent currComponent : foundObjects) {
			// Ids are compared with !=, which skips the main component when it appears among the
			// found objects.
			if (currComponent.getId() != mainComponent.getId()) {
				// For example, with found entries [Foo real, Foo virtual] of equal full name, only
				// the real one yields an association, because the virtual one directly follows it.
				if (!checkPrevRealCurrVirtual(prevComponent, currComponent)) {
					IAssociation newAssociation = createAssociation(mainComponent,
							currComponent);
					if (newAssociation != null) {
						if (result == null) {
							result = new ArrayList<IAssociation>(foundObjects
									.size());
						}
						result.add(newAssociation);
					}
				}
			}
			// Updated for every entry, including skipped ones and the main component, so the check
			// always looks at the immediately preceding list entry.
			prevComponent = currComponent;
		}
		return result;
	}

	/**
	 * True only when the previous entry is real, the current entry is virtual, and their full
	 * names are equal; a null previous entry, as for the first element, gives false.
	 */
	private boolean checkPrevRealCurrVirtual(IComponent prevComponent,
			IComponent currComponent) {
		boolean result = false;
		if ((prevComponent != null)
				&& (prevComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Real)
				&& (currComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual)
				&& (prevComponent.getFullName().equals(currComponent.getFullName()))) {
			result = true;
		}
		return result;
	}
}

package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;

import java.util.List;

/**
 * Callers in this package treat a null list as no result. They substitute a virtual only when
 * exactly one real is returned.
 */
public interface IVirtualResolver {

	/**
	 * Resolves the virtual target component of the given association to the real components it stands for.
	 */
	List<IComponent> resolveVirtualToReals(IAssociation association,
			IComponent targetComponent);

	/**
	 * Get extra inbound associations of the given real component that are not stored directly for it.
	 */
	List<IAssociation> findExtraInboundAssociationsForReal(IComponent realComponent);

	/**
	 * Generate a key that matches instances of virtuals representing a containment of the given component
	 */
	ComponentKey generateVirtualContainmentKey(IComponent component);
}

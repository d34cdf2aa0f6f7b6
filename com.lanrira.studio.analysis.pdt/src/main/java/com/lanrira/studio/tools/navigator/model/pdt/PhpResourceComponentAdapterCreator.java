/*
 * Creates target component adapters that swap a virtual target for its real counterpart when the
 * resolver finds exactly one. In every other case it falls back to the generic adapter for the
 * original target.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.model.GenericComponentAdapterCreator;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.IObjectAssociationsProvider;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;

public class PhpResourceComponentAdapterCreator
		extends GenericComponentAdapterCreator {

	/**
	 * Read only for virtual targets, and must be set before one of them is adapted.
	 */
	private IVirtualResolver virtualResolver = null;

	public void setVirtualResolver(IVirtualResolver virtualResolver)
	{
		this.virtualResolver = virtualResolver;
	}
	
	@Override
	public IObjectAdapter createTargetComponentAdapter(
			IComponent targetComponent, IAssociation leadingAssociation,
			IObjectAssociationsProvider associationsProvider,
			IObjectLabelProvider labelProvider) {
		
		IObjectAdapter result = null;
		if (targetComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual)
		{
			List<IComponent> reals = virtualResolver.resolveVirtualToReals(leadingAssociation, targetComponent);
			// A null list, an empty list and several reals all leave the result null. For example,
			// two reals mean the virtual itself is shown.
			if ((reals != null) && (reals.size() == 1))
			{
				result = super.createTargetComponentAdapter(reals.get(0), leadingAssociation, associationsProvider, labelProvider);
			}
		}
		
		// Also reached when the superclass returns null for the single real, so the original
		// virtual target is tried next.
		if (result == null)
		{
			result = super.createTargetComponentAdapter(targetComponent, leadingAssociation, associationsProvider, labelProvider);
		}
		
		return result;
	}

	
}

/*
 * Turns components into ComponentAdapter nodes, with doCreateComponentAdapter as the single
 * construction point used both by the generic adapter hook and by target-component creation.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class GenericComponentAdapterCreator extends AbstractObjectAdapterCreator implements ITargetComponentAdapterCreator{
	
	@Override
	protected IObjectAdapter doCreateAdapter(IModelObject modelObject, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider) {
		ComponentAdapter result = null;
		if (modelObject instanceof IComponent)
		{
			result = doCreateComponentAdapter((IComponent)modelObject, associationsProvider, labelProvider);		
		}
		else
		{
			// Anything other than an IComponent, including null, is rejected here instead of
			// producing an adapter.
			throw new IllegalArgumentException("GenericComponentAdapterCreator only supports components, found: "+ modelObject);
		}
		return result;
	}
	
	protected ComponentAdapter doCreateComponentAdapter(IComponent component, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider)
	{
		// These checks run only when assertions are enabled; otherwise null providers pass
		// straight into the ComponentAdapter.
		assert(labelProvider != null);
		assert(associationsProvider != null);
		
		return new ComponentAdapter(
			component,
			associationsProvider, 
			labelProvider
		);		
	}

	public IObjectAdapter createTargetComponentAdapter(IComponent targetComponent, IAssociation leadingAssociation, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider) {
		// The leading association is not used; null providers fall back to the ones configured on
		// this creator.
		return doCreateComponentAdapter(
			targetComponent,
			associationsProvider == null?getAssociationsProvider():associationsProvider,
			labelProvider == null?getLabelProvider():labelProvider
		);
	}


}

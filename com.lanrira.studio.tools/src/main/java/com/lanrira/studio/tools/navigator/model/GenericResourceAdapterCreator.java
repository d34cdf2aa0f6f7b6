/*
 * Wraps IResource model objects into ResourceAdapter nodes, passing the given associations and
 * label providers straight through.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class GenericResourceAdapterCreator extends AbstractObjectAdapterCreator {
		
	@Override
	protected IObjectAdapter doCreateAdapter(IModelObject modelObject, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider) {
		ResourceAdapter result = null;
		if (modelObject instanceof IResource)
		{
			result = new ResourceAdapter((IResource)modelObject, associationsProvider,labelProvider);		
		}
		else
		{
			// Any other model object, or null, raises an IllegalArgumentException instead of
			// yielding an adapter.
			throw new IllegalArgumentException("GenericComponentAdapterCreator only supports resources, found: "+ modelObject);
		}
		return result;
	}
	
}

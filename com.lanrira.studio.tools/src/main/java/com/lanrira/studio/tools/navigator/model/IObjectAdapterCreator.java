/*
 * Factory contract for navigator adapters: a creator holds default associations and label
 * providers, and createAdapter wraps a model object using either those defaults or explicitly
 * passed providers.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public interface IObjectAdapterCreator {

	public abstract void setAssociationsProvider(IObjectAssociationsProvider associationsProvider);

	public abstract IObjectAssociationsProvider getAssociationsProvider();

	public abstract void setLabelProvider(IObjectLabelProvider labelProvider);

	public abstract IObjectLabelProvider getLabelProvider();

	public abstract IObjectAdapter createAdapter(IModelObject modelObject);
	
	public abstract IObjectAdapter createAdapter(IModelObject modelObject, IObjectAssociationsProvider associationsProvider, IObjectLabelProvider labelProvider);

}

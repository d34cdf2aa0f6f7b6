/*
 * Creates model object adapters, holding a default associations provider and a default label
 * provider that can be replaced on each call. Subclasses build the actual adapter in
 * doCreateAdapter, which receives the providers already resolved.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements basic functionality of creating instances of model object's adapters.
 * 
 *
 */
public abstract class AbstractObjectAdapterCreator implements IObjectAdapterCreator {

	protected final transient Log logger = LogFactory.getLog(getClass());

	/**
	 * Default used whenever a call passes null; it stays null itself until set.
	 */
	private IObjectAssociationsProvider associationsProvider = null;

	private IObjectLabelProvider labelProvider = null;

	public void setAssociationsProvider(IObjectAssociationsProvider associationsProvider) {
		this.associationsProvider = associationsProvider;
	}
	
	public IObjectAssociationsProvider getAssociationsProvider() {
		return associationsProvider;
	}
	
	public void setLabelProvider(IObjectLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}
	
	public IObjectLabelProvider getLabelProvider() {
		return labelProvider;
	}
	
	public IObjectAdapter createAdapter(IModelObject modelObject) {
		// Uses both of the creator's defaults.
		return createAdapter(modelObject, null, null);
	}

	public IObjectAdapter createAdapter(IModelObject modelObject, 
			IObjectAssociationsProvider associationsProvider, 
			IObjectLabelProvider labelProvider) {
		// Each null argument falls back to its own default separately; for example, a call passing
		// a label provider and a null associations provider gets the creator's associations
		// provider with the given label provider.
		return doCreateAdapter(modelObject,
				associationsProvider == null ? this.associationsProvider : associationsProvider, 
				labelProvider == null ? this.labelProvider : labelProvider);
	}

	protected abstract IObjectAdapter doCreateAdapter(IModelObject modelObject, 
			IObjectAssociationsProvider associationsProvider, 
			IObjectLabelProvider labelProvider);

}

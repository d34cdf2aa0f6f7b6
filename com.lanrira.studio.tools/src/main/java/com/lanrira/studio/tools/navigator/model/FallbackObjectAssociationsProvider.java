package com.lanrira.studio.tools.navigator.model;

import java.util.List;

/**
 * Asks its providers in order and returns the first list that is not null, e.g. the language
 * bundles' providers (PluggableObjectAssociationsProvider), then the generic one for other types.
 */
public class FallbackObjectAssociationsProvider implements IObjectAssociationsProvider {

	private List<IObjectAssociationsProvider> providers = null;

	public void setProviders(List<IObjectAssociationsProvider> providers) {
		this.providers = providers;
	}

	public List<? extends IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject) {
		List<? extends IObjectAdapter> result = null;
		for (int i = 0; result == null && i < providers.size(); i++) {
			result = providers.get(i).getAssociatedObjects(mainObject);
		}
		return result;
	}

}

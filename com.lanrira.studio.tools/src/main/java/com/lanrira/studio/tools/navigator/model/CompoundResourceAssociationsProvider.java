/*
 * Delegates to one of several providers keyed by the current resource associations view mode.
 * initialize passes on to every provider that is an AbstractObjectAssociationsProvider.
 */
package com.lanrira.studio.tools.navigator.model;

import java.util.List;
import java.util.Map;

public class CompoundResourceAssociationsProvider extends AbstractObjectAssociationsProvider {
	
	private Map<ResourceAssociationsMode, IObjectAssociationsProvider> providers = null;
	
	public CompoundResourceAssociationsProvider(){}
	
	public void setProviders(Map<ResourceAssociationsMode, IObjectAssociationsProvider> providers) {
		this.providers = providers;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		if(providers != null) {
			for(IObjectAssociationsProvider provider : providers.values()) {
				if(provider instanceof AbstractObjectAssociationsProvider) {
					((AbstractObjectAssociationsProvider) provider).initialize();
				}
			}
		}
		else {
			logger.warn("No providers set");
		}
	}

	@Override
	public List<? extends IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject) {
		List<? extends IObjectAdapter> result = null;
		
		if(providers != null) {
			// The mode is read on each call, so a change of view mode switches provider without
			// reinitializing.
			ResourceAssociationsMode mode = ResourceAssociationsMode.getCurrentViewMode();
			
			IObjectAssociationsProvider provider = providers.get(mode);
			
			if(provider == null) {
				logger.warn("No provider found for mode: " + mode);
			}
			else {
				result = provider.getAssociatedObjects(mainObject);
			}
		}
		
		// Null when no providers are set or none is mapped to the current mode.
		return result;
	}

}

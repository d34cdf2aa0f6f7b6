/*
 * Adapter for a resource node that tracks a current location and an initial selection.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IResource;

public interface IResourceAdapter extends IObjectAdapter {
	int getLocation();
	
	public void setLocation(int newLocation);

	IResource getResource();
	
	INavigatorObject getInitialSelection();

}

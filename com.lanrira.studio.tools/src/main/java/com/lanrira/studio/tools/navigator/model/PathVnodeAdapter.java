/*
 * Virtual folder node whose wrapped object is the path component type handed to the super-class,
 * with the folder path kept in its own field for getPath.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

/**
 * Specialization for a virtual component node that represents a folder.
 */
public class PathVnodeAdapter extends VnodeAdapter {

	private String path = null;
	
	public PathVnodeAdapter(IComponentType pathComponentType,
			String path,
			IObjectLabelProvider labelProvider) {
		super(pathComponentType, labelProvider);
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	public IComponentType getPathComponentType() {
		// The component type is stored as the super-class object, so this cast recovers it.
		return (IComponentType) super.getObject();
	}

	@Override
	protected boolean showSubObjectsEnabled() {
		return true;
	}
	
}

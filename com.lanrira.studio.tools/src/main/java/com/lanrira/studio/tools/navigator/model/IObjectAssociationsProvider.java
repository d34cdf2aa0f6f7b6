package com.lanrira.studio.tools.navigator.model;

import java.util.List;

/**
 * Pluggable source of the objects shown as associated with a given adapter.
 */
public interface IObjectAssociationsProvider {
	/**
	 * Creates a list of associated objects for the provided object.
	 * 
	 * @param object
	 * @return a list of associated NavigatetorObjects
	 */
	public List<? extends IObjectAdapter> getAssociatedObjects(IObjectAdapter object);
}

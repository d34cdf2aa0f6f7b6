/*
 * Adapter that can sit in a parent-child tree, holding one parent link and accepting nested
 * sub-objects.
 */
package com.lanrira.studio.tools.navigator.model;

public interface IHierarchicalObjectAdapter extends IObjectAdapter {

	public abstract IHierarchicalObjectAdapter getParentObject();

	public abstract void setParentObject(IHierarchicalObjectAdapter parentObject);

	public abstract void addSubObject(IObjectAdapter subObject);

}

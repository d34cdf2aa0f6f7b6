package com.lanrira.studio.tools.navigator.model;

//	A simple helper interface identifying VnodeAdapters
public interface IVnodeAdapter extends IHierarchicalObjectAdapter {
	/**
	 * True when the node's content is loaded on demand.
	 */
	public boolean isLazyLoading();

}

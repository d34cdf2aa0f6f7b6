package com.lanrira.studio.tools.filter;

/**
 * Interface to listen to filter changes on the filters manager
 */
public interface IFilterChangedListener {	
	
	/**
	 * Selected filter has changed
	 * @param newFilter
	 */
	public void selectedFilterChanged(Filter newFilter);

	/**
	 * The filter list has changed
	 */
	void filterListChanged();	
	
	/**
	 * FiltersManager.setDelayFilterChanges forwards its value here to every registered listener.
	 */
	public void setDelayFilterChanges(boolean delay);
}

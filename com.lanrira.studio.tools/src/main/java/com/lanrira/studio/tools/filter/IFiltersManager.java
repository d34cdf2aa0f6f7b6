package com.lanrira.studio.tools.filter;

import java.util.List;

/**
 * Interface of the filter controller.
 * Manages the filter list.
 * Clients of this interface can add listeners and control the filter list.
 * e.g.: add, delete, save, revert and change the current selected filter
 */
public interface IFiltersManager {

	/**
	 * Return the list of Filter Descriptors
	 * @return
	 */
	public List<Filter> getFilters();
	
	/**
	 * Return the list of Presentation Group Descriptors
	 */
	public List<PresentaionGroupDescriptor> getPresentaionGroups();

	/**
	 * Add a filter changed listener
	 * @param listener to add
	 */
	public void addListener(IFilterChangedListener listener);
	
	/**
	 *  Remove a filter changed listener
	 * @param listener to remove
	 */
	public void removeListener(IFilterChangedListener listener);	
	
	/**
	 * Create a filter, add it to the list and assign the given display name
	 * @param name to assign to the new filter
	 * @return  the created filter 
	 */
	public Filter createFilter(String name);

	/**
	 * Clone the given filter and add it to the list
	 * @param filter to clone
	 * @param newName to assign to the clone filter
	 * @return the cloned filter
	 */
	public Filter cloneFilter(Filter filter, String newName);

	/**
	 * Delete the filter from the list
	 * @param filter to delete
	 */
	public void deleteFilter(Filter filter);

	/**
	 * Save all of the filters
	 */
	public void save();

	/**
	 * Revert back to the last saved filters
	 */
	public void revert();

	/**
	 * Reset the filters to the default filters.
	 */
	public void reset();
	
	/**
	 * Return the list of enabled Filter Descriptors
	 * @return
	 */
	public List<Filter> getEnabledFilters();

	/**
	 * Set the current filter to the specified id
	 * @param filterId
	 */
	public void setSelectedFilter(int filterId);

	/**
	 *  Get the current filter
	 * @return 
	 */
	public Filter getSelectedFilter();
	
	/**
	 * FiltersManager passes this value on to each registered listener and stores nothing itself.
	 * The selection and the saved list are not affected.
	 */
	public void setDelayFilterChanges(boolean delay);
}

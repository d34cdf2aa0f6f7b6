/*
 * Owns the list of filters and the selected filter for the tools plug-in.
 * performLateInitialization collects presentation groups from every IFiltersProvider service,
 * takes the plug-in preference store, loads filters from a Base64 string of the Java-serialized
 * list (or creates and saves the three built-in ones) and then watches that key for changes. It
 * must run before any other method, because store and filters are null until then. Edits through
 * create, clone and delete change only memory until save(), and listeners hear of list reloads and
 * selection changes.
 */
package com.lanrira.studio.tools.filter;

import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.core.utils.Base64;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.IDisposable;
import com.lanrira.studio.tools.extensions.AbstractToolsServiceDiscoverer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class FiltersManager extends AbstractToolsServiceDiscoverer<IFiltersProvider> implements IDisposable, IFiltersManager, ILateInitializer{

	private final transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Set by load. A stored value that fails to decode sets this to null, so the defaults are
	 * created and saved over the stored value.
	 */
	private List<Filter> filters = null;	
	/**
	 * Null means no choice yet. getSelectedFilter then picks the first enabled filter lazily.
	 */
	private Filter selectedFilter = null;
	
	private List<PresentaionGroupDescriptor> presentaionGroups = null;
	
	private final List<IFilterChangedListener> listeners = new ArrayList<IFilterChangedListener>();
	
	private IPreferenceStore store = null;

	private IPropertyChangeListener preferencesChangeListener = null;
	
	/**
	 * The listener is wired after the first load, so the save() done when defaults are created
	 * does not itself trigger a reload.
	 */
	private void initializeUsingGroups(List<PresentaionGroupDescriptor> pesentaionGroups) {	
		this.presentaionGroups = pesentaionGroups;		
		checkForDuplicates(pesentaionGroups);
		store = Activator.getDefault().getPreferenceStore();
		load(true);
		wirePreferencesChangeListener();
	}

	/**
	 * Duplicate ids are only logged. The groups stay in the list unchanged.
	 */
	private void checkForDuplicates(List<PresentaionGroupDescriptor> presentaionGroups) {
		Set<String> ids = new HashSet<String>();
		for (PresentaionGroupDescriptor group : presentaionGroups){
			String id = group.getId();
			if (ids.contains(id)){
				logger.warn( new StringBuilder( "Duplicate ID found for group: ").append( group).toString());
			}
			else{
				ids.add(id);
			}
		}
	}	
	
	public void dispose(){
		if (store != null){
			store.removePropertyChangeListener(this.preferencesChangeListener );
		}
	}

	private void wirePreferencesChangeListener() {
		preferencesChangeListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// When the stored list changes, the store notifies this listener, which includes
				// this manager's own save(). The list is then re-decoded into new Filter objects,
				// and the selection is matched to them by id.
				if ("com.lanrira.studio.tools.filter.all".equals(event.getProperty())){
					// Load the filters but do not load the current selected filter,
					// only validate its id.
					load(false);
				}				
			}
		};
		
		store.addPropertyChangeListener(preferencesChangeListener);
	}

	/**
	 * An empty or missing stored value leaves the in-memory list as it is, or creates defaults on
	 * first load. Any Throwable is logged, and then listeners are not notified.
	 */
	public void load(boolean loadSelected) {
		if (logger.isTraceEnabled()){
			logger.trace("Loading filters from preferences");
		}
		try{
			String encodedFilters = store.getString("com.lanrira.studio.tools.filter.all");
			if (encodedFilters != null && encodedFilters.length() > 0){
				filters = decodeFilters(encodedFilters);
			}
			// Default path: the selection is not loaded and is chosen later by getSelectedFilter.
			if (filters == null){			
				createDefaultFilters();
				save();			
			}
			else{
				if (loadSelected){
					loasSelectedFilter();
				}
				else{
					validateSelectedFilter();
				}
			}
			fireFilterListChanged();
		}
		catch (Throwable t) {
			logger.warn( "Loading filter preferences failed", t);
		}
	}
	
	/**
	 * The selected id is stored as an int but read back as a string. Any parse failure keeps 0,
	 * which is the id of the built-in All filter.
	 */
	private void loasSelectedFilter() {
		int currentFilterId = 0;
		store.setDefault( "com.lanrira.studio.tools.filter.selected", 0);
		try{			
			String currentFilterStr = store.getString("com.lanrira.studio.tools.filter.selected");
			currentFilterId = Integer.valueOf(currentFilterStr);
		}
		catch (Throwable e){
			// Do not Log
		}
		// Will get the default of 0;
		setSelectedFilter(currentFilterId);
	}

	/**
	 * Linear search by id. An unknown id falls back to the first filter in list order: with ids 0,
	 * 1, 2, 5, asking for 9 logs a warning and selects 0. If that fallback is disabled, the
	 * private overload rejects it and the selection is unchanged.
	 */
	public void  setSelectedFilter(int newCurrentFilterId){
		Filter foundFilter = null;
		Filter firstFilter = null;
		for(Filter currentFilter : filters){
			if (firstFilter == null){
				firstFilter = currentFilter;
			}
			if (currentFilter.getId() == newCurrentFilterId){
				foundFilter = currentFilter;
				break;
			}
		}
		
		if (foundFilter == null){
			logger.warn( new StringBuilder( "setCurrentFilter - Filter not found by ID: ").
					append( newCurrentFilterId).
					toString());
			setSelectedFilter(firstFilter);
		}
		else{
			setSelectedFilter(foundFilter);
		}
	}
	
	/**
	 * A null or disabled filter is only logged. Otherwise the field is set, the id is persisted
	 * for the next start and listeners are notified, in that order.
	 */
	private void setSelectedFilter(Filter newCurrentFilter) {
		if (newCurrentFilter == null){
			logger.warn( "Cannot set current filter to null");
			return;
		}
		if (!newCurrentFilter.isEnabled()){
			logger.warn( "Cannot set current filter to a disabled filter");
			return;
		}
		if (logger.isTraceEnabled()){
			logger.trace( new StringBuilder( "Setting current filter to: ").
					append( newCurrentFilter).
					toString());
		}		
		// Save the current filter
		selectedFilter = newCurrentFilter;
		store.setValue( "com.lanrira.studio.tools.filter.selected", newCurrentFilter.getId());
		// Tell the listeners the current filter has changed
		fireSelectedFilterChanged();
	}	

	/**
	 *  Get the Selected Filter
	 * @return 
	 */
	public Filter getSelectedFilter() {
		// getEnabledFilters returns at least one filter whenever the list is non-empty.
		if (selectedFilter == null){
			// First time, Set the current filter
			Filter firstFilter = getEnabledFilters().get(0);				
			if (firstFilter == null){
				logger.warn( "Failed to get enabled filter");
			}
			else{
				setSelectedFilter(firstFilter);
			}			
		}	
		return selectedFilter;
	}	

	/**
	 * Ids 0, 1 and 2 come from the SystemFilter constants, so getNewFilterId starts user filters
	 * at 3.
	 */
	private void createDefaultFilters() {
		if (logger.isTraceEnabled()){
			logger.trace("Initializing default filter");
		}
		filters = new ArrayList<Filter>(3);
		filters.add(new Filter(Filter.SystemFilter.All));
		filters.add(new Filter(Filter.SystemFilter.Inbound));
		filters.add(new Filter(Filter.SystemFilter.Outbound));		
	}

	/**
	 * Save all of the filters
	 */
	public void save(){
		if (logger.isTraceEnabled()){
			logger.trace("Saving filters to preferences");
		}
		try{
			// The cast in encodeFilters requires filters to be an ArrayList, which holds for the
			// defaults and for lists decoded from earlier saves.
			String encodedFilters = encodeFilters();		
			store.setValue("com.lanrira.studio.tools.filter.all", encodedFilters);
		}		
		catch (Throwable t) {
			logger.warn( "Saving filter preferences failed", t);
		}
	}
	
	private String encodeFilters(){
		String result = null;
		try{
			byte[] encodedFilters = SerializationUtils.serialize((ArrayList<?>)filters);
			// The option value 24 must match the one passed to Base64.decode in decodeFilters.
			result = Base64.encodeBytes(encodedFilters, 24);;
			
		}
		catch (Throwable t) {
			logger.warn("Failed to encode filters", t);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Filter> decodeFilters(String encodedFiltersString){
		List<Filter> result = null;
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		ObjectInputStream in = null;
		try{
			byte[] encodedFilters = Base64.decode(encodedFiltersString, 24);;
			// Use this bundle's class loader as context while deserializing
			Thread.currentThread().setContextClassLoader(Filter.class.getClassLoader());
	        ByteArrayInputStream bais = new ByteArrayInputStream(encodedFilters);
	        
	        in = new ObjectInputStream( bais);
	        // Unchecked cast: the element types are not verified here. A stored object that is not
	        // a List fails the cast and is caught, giving null.
	        result = (List<Filter>) in.readObject();		
		}
		catch (Throwable t) {
			logger.warn("Failed to decode filters", t);
		}
		finally {
			try {
				if (in != null){
					in.close();
				}
			} catch (IOException e) {
				// Ignore
			}
		}
		// Reached after success or failure, since every Throwable is caught above.
		Thread.currentThread().setContextClassLoader(contextClassLoader);
		return result;
	}
	
	
	/**
	 * Decoding yields new objects, so the id comparison is what usually matches. If the id is gone
	 * or the filter is disabled, the selection becomes null without notifying anyone or writing
	 * the store.
	 */
	private void validateSelectedFilter(){
		if (selectedFilter != null){
			Filter foundSelectedFilter = null;
			for (Filter currFilter : filters){
				if (currFilter == selectedFilter || currFilter.getId() == selectedFilter.getId()){
					foundSelectedFilter = currFilter;
					break;
				}
			}
			if (foundSelectedFilter != null && foundSelectedFilter.isEnabled()){
				selectedFilter = foundSelectedFilter;
			}
			else{
				selectedFilter = null;
			}
		}
	}

	/**
	 * Revert back to the last saved filters
	 */
	public void revert(){
		// Rereads the stored string, discarding unsaved creates, clones and deletes, but only when
		// the stored string is non-empty.
		if (logger.isTraceEnabled()){
			logger.trace("Reverting filters to preferences");
		}
		//revert doesn't affect selection
		load(false);
	}
	
	/**
	 * Reset the filters to the default system filters and save them.
	 */
	public void reset(){	
		// Clear the list of filters
		filters.clear();
		// Listeners are not called directly here. Any notification comes through the preference
		// listener when save() changes the stored value.
		createDefaultFilters();
		save();
	}
	
	/**
	 * Return the list of Filter Descriptors
	 * @return
	 */
	public List<Filter> getFilters(){
		// Returns the live list, so callers' changes affect this manager directly.
		return filters;
	}
	
	/**
	 * If every filter is disabled, the first one is returned anyway. For example, ids 0, 1, 2 all
	 * disabled give [0].
	 */
	public List<Filter> getEnabledFilters(){
		List<Filter> result = new ArrayList<Filter>(filters.size());
		
		for( Filter filter : filters){
			if (filter.isEnabled()){
				result.add(filter);
			}
		}
		
		if (result.isEmpty()){
			result.add(filters.get(0));
		}
		
		return result;
	}	
		
	/**
	 * Return the list of Presentation Group Descriptors
	 * @return
	 */
	public List<PresentaionGroupDescriptor> getPresentaionGroups(){
		return presentaionGroups;
	}
			
	/**
	 * Returns null, with a warning, when no filter has the id.
	 */
	protected Filter findFilter(int filterId){
		Filter result = null;
		for(Filter currentFilter : filters){
			if (currentFilter.getId() == filterId){
				result = currentFilter;
				break;
			}
		}
		if (result == null){
			logger.warn( new StringBuilder( "findFilter - Filter not found by ID: ").
					append( filterId).
					toString());
		}
		return result;
	}
	
	/**
	 * Clone the given filter and add it to the list
	 * @param filter to clone
	 * @param newName to assign to the cloned filter
	 * @return the cloned filter
	 */
	public Filter cloneFilter(Filter filter, String newName){
		// Nothing is saved or announced. The caller must call save() to persist the new filter.
		Filter result = null;
		int newId = getNewFilterId();
		result = filter.clone(newId, newName, presentaionGroups);
		ensureNameUnique(result);
		filters.add(result);
		return result;		
	}

	/**
	 * Renames until no filter has the name: if "Copy of All" and "Copy of All (1)" exist, the
	 * result is "Copy of All (2)".
	 */
	private void ensureNameUnique(Filter newFilter) {
		String newName = newFilter.getDisplayName();
		while (findFilterByName(newName) != null) {		
			newName = numberDuplicateName(newName);
		}
		newFilter.setDisplayName(newName);
	}

	/**
	 * Increments a trailing " (n)": "Report (3)" becomes "Report (4)". A non-numeric suffix throws
	 * NumberFormatException, which is caught, so "Report (x)" becomes "Report (x) (1)", and
	 * "Report" becomes "Report (1)".
	 */
	private String numberDuplicateName(String name) {
		String result = null;
		// Capture the filter name number
		try{
			if (name.endsWith(")")){
				int lastIndex = name.lastIndexOf(" (");
				if (lastIndex >= 0){
					String substring = name.substring(lastIndex + 2, name.length() - 1);
					int prevIteration = Integer.valueOf(substring);
					result = new StringBuilder( name.substring(0, lastIndex)).
							append(" (").
							append( prevIteration + 1).
							append(")").
							toString();					
				}
			}
		}
		catch (Throwable e) {
			// Do Nothing, will create a default number
		}
		if (result == null){
			result = new StringBuilder( name).
					append(" (1)").
					toString();
		}
		return result;
	}

	/**
	 * Exact, case-sensitive match that returns the first hit.
	 */
	private Filter findFilterByName(String name) {
		Filter result = null;
		for(Filter currentFilter : filters){
			if (currentFilter.getDisplayName().equals(name)){
				result = currentFilter;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Delete the filter from the list
	 * @param filter to delete
	 */
	public void deleteFilter(Filter filter){
		// Filter does not override equals, so removal is by identity. A deleted selected filter
		// stays in selectedFilter until the next reload validates it.
		boolean removed = filters.remove(filter);
		if (!removed){
			logger.warn( "Failed to remove filter from list, not found");
		}
	}
	
	/**
	 * Create a filter, add it to the list and assign the given display name
	 * @param name to assign to the new filter
	 * @return  the created filter 
	 */
	public Filter createFilter(String name){
		Filter result = null;
		int newId = getNewFilterId();
		result = new Filter( newId, name);
		ensureNameUnique(result);
		filters.add(result);
		return result;
	}
	
	/**
	 * Highest id plus one. With ids 0, 1, 2, 3, deleting 3 makes the next new id 3 again.
	 */
	private int getNewFilterId() {
		int result = 0;
		for (Filter currentFilter : filters){
			if (currentFilter.getId() > result){
				result = currentFilter.getId();
			}
		}
		return result + 1;
	}


	/**
	 * Add a filter changed listener
	 * @param listener to add
	 */
	public void addListener(IFilterChangedListener listener){
		if (logger.isTraceEnabled()){
			logger.trace( new StringBuilder( "Adding filter changed listener: ").
					append( listener).
					toString());
		}
		// No duplicate check: a listener added twice is called twice.
		listeners.add(listener);
	}
	
	/**
	 *  Remove a filter changed listener
	 * @param listener to remove
	 */
	public void removeListener(IFilterChangedListener listener){
		boolean removed = listeners.remove( listener);
		if (!removed){
			logger.warn("Removed listener not found");
		}
	}
	
	
	protected void fireSelectedFilterChanged(){
		// Going through getSelectedFilter applies the lazy first-enabled choice if none is set.
		Filter selectedFilter = getSelectedFilter();;
		for (IFilterChangedListener listener : listeners){
			listener.selectedFilterChanged( selectedFilter);
		}
	}
	
	protected void fireFilterListChanged(){
		for (IFilterChangedListener listener : listeners){
			listener.filterListChanged();
		}
	}

	@Override
	protected Class<IFiltersProvider> getServiceClass() {
		return IFiltersProvider.class;
	}

	@Override
	public void performLateInitialization() {
		// Call the super init
		super.init();		
		List<IFiltersProvider> filtersProviders = getServices();		
		List<PresentaionGroupDescriptor> groups = null;;
		// No provider gives an empty list. A single provider's list is used as returned, without
		// copying. Several providers are concatenated in service order, and duplicate ids across
		// them are only logged by checkForDuplicates.
		if ( filtersProviders.isEmpty()){
			logger.info( "No presentation groups found for filters");
			groups = new ArrayList<PresentaionGroupDescriptor>(0);
		}
		else{
			if ( filtersProviders.size() != 1){
				groups = new ArrayList<PresentaionGroupDescriptor>();
				for ( IFiltersProvider provider : filtersProviders){
					List<PresentaionGroupDescriptor> currentGroups = provider.provideFilterGroups();
					groups.addAll(currentGroups);
				}				
			}
			else{
				groups = filtersProviders.get(0).provideFilterGroups();
			}	
		}
		this.initializeUsingGroups(groups);	
	}

	/**
	 * The flag is only forwarded to every listener. The manager itself does not read it.
	 */
	public void setDelayFilterChanges(boolean value) {
		for (IFilterChangedListener listener : listeners){
			listener.setDelayFilterChanges( value);
		}		
	}
}

/*
 * Navigator leaf node for a search term. It wraps the term string, never has sub objects, and can
 * be rebuilt through recover with the same providers and the same original term. Asynchronous
 * fetching is deferred to the superclass only when a non-empty original term is set.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;

/**
 * Adapts a search object
 * 
 *
 */
public class SearchAdapter extends AbstractAssociatedObjectAdapter {
	
	/**
	 * Optional; null means no original term was recorded.
	 */
	private String originalTerm = null;
	
	public SearchAdapter(String searchTerm, IObjectLabelProvider labelProvider, IObjectAssociationsProvider associationsProvider ) {
		super(searchTerm, labelProvider, associationsProvider);
	}
	
	@Override
	public List<? extends INavigatorObject> getSubObjects() {
		return null;
	}

	@Override
	public boolean hasSubObjects() {
		return false;
	}
	
	public String getSearchTerm() {
		// The wrapped object is the term passed to the constructor, hence the cast.
		return (String)super.getObject();
	}
	
	@Override
	public boolean isRecoverable() {
		return true;
	}

	@Override
	public INavigatorObject recover() {
		assert object instanceof String;
		SearchAdapter result = new SearchAdapter((String)object, labelProvider, associationsProvider);
		if (originalTerm != null)
			result.setOriginalTerm(originalTerm);
		return result;
	}
	
	public String getOriginalTerm() {
		return originalTerm;
	}
	
	public void setOriginalTerm(String originalTerm) {
		this.originalTerm = originalTerm;
	}
	
	@Override
	public boolean requiresAsyncFetch() {
		boolean result = false;
		if ((originalTerm != null) && (originalTerm.length() > 0)) 
			result = super.requiresAsyncFetch();
		return result;
	}
}

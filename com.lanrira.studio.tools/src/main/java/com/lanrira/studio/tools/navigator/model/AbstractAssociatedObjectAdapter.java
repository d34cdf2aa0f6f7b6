package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;

/**
 * Common implementation of AssociatedObjectAdapter.
 * Provides lazily initialized list of associated objects.
 * 
 *
 */
public abstract class AbstractAssociatedObjectAdapter extends AbstractObjectAdapter {

	private List<? extends INavigatorObject> associatedObjects = null;

	protected final IObjectAssociationsProvider associationsProvider;

	private boolean fetchAssociations = true;

	public AbstractAssociatedObjectAdapter(Object object, IObjectLabelProvider labelProvider, IObjectAssociationsProvider associationsProvider) {
		super(object, labelProvider);
		this.associationsProvider = associationsProvider;
	}

	public List<? extends INavigatorObject> getAssociatedObjects() {
		// When caching, the flag is cleared before fetching, so the provider is asked at most
		// once. With a null provider the list then stays null for good. Without caching, every
		// call fetches again.
		if (fetchAssociations) {
			if (isCachingAssociations()) {
				fetchAssociations = false;
			}
			if (associationsProvider != null) {
				fetchAssociatedObjects();
			}
		}
		return associatedObjects;
	}

	protected void fetchAssociatedObjects() {
		associatedObjects = associationsProvider.getAssociatedObjects(this);
	}

	public boolean hasAssociatedObjects() {
		return true; // else initialize lazily and implement this method.
	}

	@Override
	public boolean requiresAsyncFetch() {
		// True until the first fetch made with caching on.
		return fetchAssociations;
	}

	protected boolean isCachingAssociations() {
		return true;
	}

	/**
	 * The object is valid if all already fetched associated objects are valid as well.
	 * Associated objects will call this routine recursively.
	 */
	@Override
	public boolean isValid() {
		boolean result = super.isValid();
		// Only associations already fetched are checked, so validation never triggers a fetch.
		if (result && !fetchAssociations && associatedObjects != null) {
			for (INavigatorObject obj : associatedObjects) {
				if (!obj.isValid()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
}

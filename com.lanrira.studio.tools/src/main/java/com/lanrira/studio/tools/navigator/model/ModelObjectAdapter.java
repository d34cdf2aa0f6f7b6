package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over an IModelObject. Matching goes by model object id, and the adapter can be recovered
 * once its model object is replaced.
 */
public abstract class ModelObjectAdapter extends AbstractAssociatedObjectAdapter {

	/**
	 * Possible sub-objects of this object in the navigator.
	 */
	private List<IObjectAdapter> subObjects = null;

	protected ModelObjectAdapter(IModelObject object,
			IObjectAssociationsProvider associationsProvider,
			IObjectLabelProvider labelProvider) {
		super(object, labelProvider, associationsProvider);
	}

	public IModelObject getModelObject() {
		assert object instanceof IModelObject;
		return (IModelObject) object;
	}

	/**
	 * Get all sub-objects.
	 * 
	 * NOTE: be aware that this method may return null.
	 * 
	 * @return
	 */
	public List<? extends INavigatorObject> getSubObjects() {
		// An empty list is reported as null, so callers only need a null check.
		return (subObjects != null && !subObjects.isEmpty() ? subObjects : null);
	}

	/**
	 * Check if this adapter has sub-objects. Note: there may be "no sub-objects"
	 * because we don't want this object to be expandable.
	 * 
	 * @return
	 */
	public boolean hasSubObjects() {
		if (subObjects == null || subObjects.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Add to the list of sub-objects.
	 * 
	 * @param subObject
	 */
	@Override
	public void addSubObject(IObjectAdapter subObject) {
		if (subObjects == null) {
			subObjects = new ArrayList<IObjectAdapter>();
		}
		subObjects.add(subObject);
		// Only hierarchical sub-objects get a back reference to this parent.
		if (subObject instanceof IHierarchicalObjectAdapter) {
			((IHierarchicalObjectAdapter) subObject).setParentObject(this);
		}
	}

	/**
	 * Checks if the adapter is still valid, which means that it can still be
	 * shown in the navigator.
	 * 
	 * @return
	 */
	@Override
	public boolean isValid() {
		// Valid only if the superclass check passes, the model object is still active, and every
		// sub-object is valid. One invalid child invalidates this adapter.
		boolean result = super.isValid();
		if (result) {
			// check for deleted model object
			result = ((IModelObject) object).isActive();
		}
		if (result && subObjects != null) {
			// check validity of sub-objects
			for (INavigatorObject object : subObjects) {
				if (!object.isValid()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public boolean requiresAsyncFetch() {
		return super.requiresAsyncFetch();
	}

	/**
	 * Objects of this type are recoverable.
	 */
	@Override
	public boolean isRecoverable() {
		return true;
	}

	/**
	 * Recover the invalid object. This means we should find a new version of the
	 * model object and create a new adapter for it.
	 */
	@Override
	public INavigatorObject recover() {
		// Returns null if there is no newer object or it is inactive. It also returns null if the
		// subclass keeps the base cloneForObject.
		INavigatorObject result = null;
		IModelObject latestObject = ((IModelObject) object).getLatestObject();
		if (latestObject != null && latestObject.isActive()) {
			result = cloneForObject(latestObject);
		}

		return result;
	}

	/**
	 * Create a clone of this object, but for a different model object.
	 * 
	 * @param latestObject
	 * @return
	 */
	protected ModelObjectAdapter cloneForObject(IModelObject latestObject) {
		// The base returns null, so recover() yields nothing unless a subclass overrides this.
		return null;
	}

	/**
	 * The equals method is related to the main object.
	 * Overriding methods should be careful!
	 */
	@Override
	protected boolean doMatchMainObject(Object otherObject) {
		// Only ids are compared. otherObject must be an IModelObject, or the cast throws.
		if(((IModelObject)object).getId() == ((IModelObject)otherObject).getId()) {
			return true;
		}
		return false;
	}
}

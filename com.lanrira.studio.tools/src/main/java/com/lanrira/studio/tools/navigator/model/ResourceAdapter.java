package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;

/**
 * Specialized type of navigator object: a resource in a project. The object is
 * basically defined by IResource, and its adapter concentrates all the data
 * that's needed by the navigator.
 * 
 */
public class ResourceAdapter extends ModelObjectAdapter implements
		IResourceAdapter {

	/**
	 * Copied into the adapter that cloneForObject creates.
	 */
	private int location = 0;

	/**
	 * The sub-component that was selected when the associated objects were
	 * fetched, if exists.
	 */
	private INavigatorObject initialSelection;

	public ResourceAdapter(IResource resource,
			IObjectAssociationsProvider objectAssociationsProvider,
			IObjectLabelProvider objectLabelProvider) {
		super(resource, objectAssociationsProvider, objectLabelProvider);
	}

	public IResource getResource() {
		assert object instanceof IResource;
		return (IResource) object;
	}

	/**
	 * @return the initial selection defined when building this object's
	 *         associated objects
	 */
	public INavigatorObject getInitialSelection() {
		return initialSelection;
	}
	
	/**
	 * Get the adapter object that holds this component (recursively). Note:
	 * since components may be nested, it is assumed that the result is unique.
	 *
	 * @param component
	 * @return
	 */
	public INavigatorObject getAdapterForComponent(IComponent component) {
		List<? extends INavigatorObject> objects = getAssociatedObjects();
		return findComponent(component, objects);
	}

	/**
	 * Depth-first search through ComponentAdapters and their sub-objects. Components are matched
	 * by reference, not equals. Entries that are not components are skipped together with their
	 * contents, and the first match is returned.
	 */
	private INavigatorObject findComponent(IComponent component, List<? extends INavigatorObject> objects) {
		if(objects == null || objects.isEmpty()) {
			return null;
		}
		INavigatorObject result = null;
		for (INavigatorObject navigatorObject : objects) {
			if(navigatorObject instanceof ComponentAdapter) {
				ComponentAdapter componentAdapter = 
					(ComponentAdapter) navigatorObject;
				if(componentAdapter.getComponent() == component) {
					// found!
					result = navigatorObject;
				} else {
					result = findComponent(component, componentAdapter.getSubObjects());	
				}
				if(result != null) {
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * The clone keeps the providers and the location but not initialSelection, which is recomputed
	 * when the clone fetches its own objects.
	 */
	@Override
	protected ModelObjectAdapter cloneForObject(IModelObject latestObject) {
		assert latestObject instanceof IResource;
		ResourceAdapter result = new ResourceAdapter(
				(IResource) latestObject, associationsProvider,
				labelProvider);
		result.location = location;
		return result;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	/**
	 * We set the initial selection here, when all associated objects were fetched.
	 */
	@Override
	protected void fetchAssociatedObjects() {
		// The selection has to be read after the fetch, since it searches the objects just
		// fetched.
		super.fetchAssociatedObjects();
		initialSelection = getSelectedSubObject();
	}
	
	/**
	 * Locate the sub-component that was selected, if exists.
	 * If not found, returns null.
	 * 
	 * @return
	 */
	private INavigatorObject getSelectedSubObject() {
		INavigatorObject result = null;
		// The first selected object in the list wins.
		List<? extends INavigatorObject> allObjects = getAssociatedObjectsWithSubObjects();
		if(allObjects != null) {
			for (INavigatorObject navigatorObject : allObjects) {
				if(navigatorObject.isSelected()) {
					result = navigatorObject;
					break;
				}
			}
		}
		return result;
	}

}

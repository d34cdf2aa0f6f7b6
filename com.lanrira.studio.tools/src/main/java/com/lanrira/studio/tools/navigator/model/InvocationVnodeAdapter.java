/*
 * Groups several invocation association adapters under one node, keeping them sorted by source
 * start position; the earliest invocation stands for the whole group, supplying its resource,
 * position, association and components. When the node itself has no sub-objects or associated
 * objects, those lists are taken from that earliest invocation.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;
import java.util.ListIterator;

public class InvocationVnodeAdapter extends VnodeAdapter implements ILocatableAdapter, IAssociationAdapter {
	
	
	protected InvocationVnodeAdapter(AssociationAdapter associationAdapter, IObjectLabelProvider labelProvider) {
		// The constructor adds one invocation before returning, so the getters that read element
		// zero have something to read.
		super(associationAdapter.getComponent(), labelProvider);
		addInvocation(associationAdapter);
	}

	@Override
	protected boolean showSubObjectsEnabled() {
		return true;
	}

	// Keeps the invocations ordered by their source start position
	protected void addInvocation(AssociationAdapter addedAssociationAdapter) {
		boolean found=false;
		@SuppressWarnings("unchecked")
		List<AssociationAdapter> invocations = (List<AssociationAdapter>) associatedObjects;
		
		if (invocations != null){
			final int addedAssociationAdapterSourceStartPosition = addedAssociationAdapter.getSourceStartPosition();
			// Inserts before the first entry with a strictly greater position, so equal positions
			// keep arrival order. Example: positions [10, 30] plus 20 removes 30, adds 20, then
			// re-adds 30, giving [10, 20, 30]; the count is bumped by hand because the list is
			// changed directly instead of through addAssociationObject.
			for (ListIterator<AssociationAdapter> iterator = invocations.listIterator(); iterator.hasNext() && !found;) {
				AssociationAdapter currentInvocation = iterator.next();
				// All invocations in one node are expected to share a source resource id; this is
				// checked only with assertions enabled.
				assert(currentInvocation.getSourceResource().getId()==addedAssociationAdapter.getSourceResource().getId());
				if (currentInvocation.getSourceStartPosition() > addedAssociationAdapterSourceStartPosition)
				{
					iterator.remove();
					iterator.add(addedAssociationAdapter);
					iterator.add(currentInvocation);
					associatedObjectsCount++;
					found = true;
				}
			}
		}
		// With no larger position found, or no list yet, addAssociationObject handles the
		// addition.
		if (!found) {
			addAssociationObject(addedAssociationAdapter);
		}
	}
	
	public IResource getSourceResource() {
		return getFirstInvocation().getSourceResource();
	}

	public int getSourceStartPosition() {
		return getFirstInvocation().getSourceStartPosition();
	}

	private AssociationAdapter getFirstInvocation() {
		assert(associatedObjects != null && !associatedObjects.isEmpty());
		return (AssociationAdapter) associatedObjects.get(0); 
	}

	public IAssociation getAssociation() {
		return getFirstInvocation().getAssociation();
	}

	public IComponent getSourceComponent() {
		return getFirstInvocation().getSourceComponent();
	}

	public IComponent getComponent() {
		return getFirstInvocation().getComponent();
	}

	public int getSourceStartPositionLineNumber() {
		return getFirstInvocation().getSourceStartPositionLineNumber();
	}

	@Override
	public List<? extends INavigatorObject> getAssociatedObjects() {
		List<? extends INavigatorObject> result = super.getAssociatedObjects();
		if (result == null) {
			result = getFirstInvocation().getAssociatedObjects();
		}
		return result;
	}

	@Override
	public List<? extends INavigatorObject> getSubObjects() {
		List<? extends INavigatorObject> result = super.getSubObjects();
		if (result == null) {
			result = getFirstInvocation().getSubObjects();
		}
		return result;
	}

	@Override
	public boolean hasSubObjects() {
		if (super.hasSubObjects() || getFirstInvocation().hasSubObjects()){
			return true;
		}
		return false;
	}

}

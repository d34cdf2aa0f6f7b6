package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Composite sub-results of a caller component. Creates inner VnodeAdapter's for
 * a group of invocations of the same operation.
 */
public class InvocationsOrganizer extends AbstractObjectOrganizer {

	private IObjectLabelProvider singleInvocationLabelProvider = null;
	private IObjectLabelProvider invocationsGroupLabelProvider = null;
	private IObjectLabelProvider invocationInGroupLabelProvider = null;

	/**
	 * Associates a label provider to be used for a single invocation of an operation.
	 * Namely, when there is just a single invocation of an operation from a specific caller.
	 * @param singleInvocationLabelProvider
	 */
	public void setSingleInvocationLabelProvider(
			IObjectLabelProvider singleInvocationLabelProvider) {
		this.singleInvocationLabelProvider = singleInvocationLabelProvider;
	}

	/**
	 * Associates a label provider to be used for a group of invocations (see also setInvocationInGroupLabelProvider).
	 * Will be used to provide labels for the container nodes.
	 * @param invocationsGroupLabelProvider
	 */
	public void setInvocationsGroupLabelProvider(
			IObjectLabelProvider invocationsGroupLabelProvider) {
		this.invocationsGroupLabelProvider = invocationsGroupLabelProvider;
	}

	/**
	 * Associates a label provider to be used for a single invocation of an operation in a group. 
	 * Will be used to provide labels for the child nodes in a group  (see also setInvocationsGroupLabelProvider).
	 * @param invocationInGroupLabelProvider
	 */
	public void setInvocationInGroupLabelProvider(
			IObjectLabelProvider invocationInGroupLabelProvider) {
		this.invocationInGroupLabelProvider = invocationInGroupLabelProvider;
	}

	/**
	 * Groups invocations by the pair (caller component id, target component id). Builds a new list
	 * and leaves the input list unchanged. Items that are not AssociationAdapter are logged and
	 * left out of the result.
	 */
	@Override
	protected List<? extends IObjectAdapter> organizeObjects(
			List<? extends IObjectAdapter> originalObject) {
		// clone the list so the client won't be affected
		List<IObjectAdapter> results = new LinkedList<IObjectAdapter>();
		for (IObjectAdapter objectAdapter : originalObject) {
			if(objectAdapter instanceof AssociationAdapter) {
				// only for invocation associations
				AssociationAdapter associationAdapter = (AssociationAdapter)objectAdapter;
				addInvocation(associationAdapter, results);
			} else {
				logger.warn("Object of wrong type found: " + objectAdapter);
			}
		}
		return results;
	}

	/**
	 * Scans the results built so far. The first invocation of a pair stays a plain adapter with
	 * the single-invocation label. The second one turns that entry into a group node.
	 */
	private void addInvocation(AssociationAdapter addedAssociationAdapter, List<IObjectAdapter> results) {
		IAssociation addedAssociation = addedAssociationAdapter.getAssociation();
		int addedFromId = addedAssociation.getFromComponent().getId();
		int addedToId = addedAssociation.getToComponent().getId();
		boolean found = false;
		ListIterator<IObjectAdapter> iterator = results.listIterator();
		while (iterator.hasNext() && !found) {
			// Every entry in results was put there by this method, as an AssociationAdapter or an
			// InvocationVnodeAdapter, so this cast holds.
			IAssociationAdapter currentResult = (IAssociationAdapter) iterator.next();
			IAssociation currentResultAssociation = currentResult.getAssociation();
			if(currentResultAssociation.getFromComponent().getId() 
					== addedFromId &&
					currentResultAssociation.getToComponent().getId() 
					== addedToId ) {
				// another invocation to the same target found
				// check if it is already inside a outer vnode
				if(!(currentResult instanceof InvocationVnodeAdapter)) {
					// not in an vnode, create vnode adapter and add
					((AbstractObjectAdapter)currentResult).
						setLabelProvider(invocationInGroupLabelProvider);
					// The existing adapter is relabelled before it is wrapped, so every member of
					// the group uses the in-group provider.
					currentResult = new InvocationVnodeAdapter(
							(AssociationAdapter)currentResult, invocationsGroupLabelProvider);
					((VnodeAdapter)currentResult).setSubObjectsThreshold(Integer.MAX_VALUE);
					// Removing and then adding through the iterator puts the group at the same
					// index, so entries keep the order in which they first appeared.
					iterator.remove();
					iterator.add(currentResult);
				}
				addedAssociationAdapter.setLabelProvider(invocationInGroupLabelProvider);
				((InvocationVnodeAdapter)currentResult).addInvocation(addedAssociationAdapter);
				// Ends the scan, so an invocation joins at most one entry.
				found = true;
			}
		}
		// No earlier invocation of this pair, so it is added as a standalone entry. A later match
		// can still turn it into a group.
		if(!found) {
			addedAssociationAdapter.setLabelProvider(singleInvocationLabelProvider);
			results.add(addedAssociationAdapter);
		}
	}

}

/*
 * Groups adapters reached through one association type under a single virtual node, recording the
 * association type and direction taken from its members; matching another such node also requires
 * the same direction.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

import java.util.List;

public class AssociationVnodeAdapter extends VnodeAdapter implements IAssociationVnodeAdapter {
    
    private AssociationDirection direction;
    
    /**
     * <p>Constructor for AssociationVnodeAdapter.</p>
     *
     * @param labelProvider a {@link com.lanrira.studio.tools.navigator.view.IObjectLabelProvider} object.
     */
    public AssociationVnodeAdapter(List<IObjectAdapter> associatedObjects, IObjectLabelProvider labelProvider, int associatedObjectsCount) {
        // The node's object is the first element's association type: taken from its association if
        // it is an AssociationAdapter, from its own type if it is an association vnode, otherwise
        // null.
        super(findAssociationType(associatedObjects), labelProvider);
        // The assertions can only come after the super call; with assertions off, an empty list
        // leaves the type null.
        assert associatedObjects != null;
        assert !associatedObjects.isEmpty();
        // The direction comes from the first AssociationAdapter in the list, which need not be the
        // first element; for a list [vnode, adapter with direction d] the type comes from the
        // vnode and the direction is d. With no AssociationAdapter in the list, the direction
        // stays null.
        for (IObjectAdapter assocObject : associatedObjects) {
            if (assocObject instanceof AssociationAdapter) {
                direction = ((AssociationAdapter)assocObject).getDirection();
                break;
            }
        }
        setAssociatedObjects(associatedObjects, associatedObjectsCount);
    }

    public AssociationVnodeAdapter(List<IObjectAdapter> associatedObjects, IObjectLabelProvider labelProvider) {
        this(associatedObjects, labelProvider, associatedObjects == null ? 0 : associatedObjects.size());
    }

    private static IAssociationType findAssociationType(List<? extends INavigatorObject> objects) {
        IAssociationType result = null;
        if (objects != null
                && !objects.isEmpty()) {
            INavigatorObject object = objects.get(0);
            if (object instanceof AssociationAdapter) {
                AssociationAdapter association = (AssociationAdapter)object;
                result = association.getAssociation().getAssociationType();
            } else if (object instanceof AssociationVnodeAdapter) {
                AssociationVnodeAdapter association = (AssociationVnodeAdapter)object;
                result = association.getAssociationType();
            }
        }
        return result;
    }
    
    public IAssociationType getAssociationType() {
        // This holds only when the first element supplied a type; otherwise object is null and the
        // assertion fails.
        assert object instanceof IAssociationType;
        return (IAssociationType) object;
    }
    
    public AssociationDirection getDirection() {
        return direction;
    }
    
    @Override
    protected boolean doMatchObjectsAssociatedObjects(VnodeAdapter otherVnodeAdapter) {
        boolean result = true;
        if (((AssociationVnodeAdapter)otherVnodeAdapter).getDirection() != getDirection()) {
            result = false;
        } else {
            result = super.doMatchObjectsAssociatedObjects(otherVnodeAdapter);
        }
        return result;
    }
}

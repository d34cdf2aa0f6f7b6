/*
 * Presents one association as a navigator node for its target component, which is the end opposite
 * the given direction, while also holding the association, the direction and the source component.
 * Equality, validity and matching first defer to the component adapter and then also compare the
 * association or the direction; recover rebuilds the node from the latest association and target.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.view.IObjectLabelProvider;

public class AssociationAdapter extends ComponentAdapter implements ILocatableAdapter, IAssociationAdapter {

    private final IAssociation association;
    private final IComponent sourceComponent;
    private final AssociationDirection direction;
    
    protected AssociationAdapter(IAssociation association,
            AssociationDirection direction, IObjectAssociationsProvider associatedObjectsProvider,
            IObjectLabelProvider objectLabelProvider) {
        // The target is looked up from the association itself: it is the component on the opposite
        // side of the given direction.
        this(association, direction, findTargetComponent(association, direction), associatedObjectsProvider, objectLabelProvider);
    }
    
    protected AssociationAdapter(IAssociation association, AssociationDirection direction, IComponent targetComponent,
            IObjectAssociationsProvider associatedObjectsProvider,
            IObjectLabelProvider objectLabelProvider) {
        super(targetComponent, associatedObjectsProvider, objectLabelProvider);
        this.association = association;
        this.direction = direction;
        // The source is the component at the given direction, the opposite end from the target.
        this.sourceComponent = association.getComponent(direction);
    }
    
    private static IComponent findTargetComponent(IAssociation association, AssociationDirection direction) {
        IComponent result = association.getComponent(direction.reverse());
        return result;
    }
    
    public IAssociation getAssociation() {
        return association;
    }
    
    public IComponent getSourceComponent() {
        return sourceComponent;
    }
    
    public IComponent getTargetComponent() {
        return (IComponent)super.getObject();
    }
    
    /**
     * These getters return null or 0 when no association is held, rather than failing.
     */
    public IResource getSourceResource() {
        return association == null
                ? null
                : association.getSourceResource();
    }
    
    public int getSourceStartPosition() {
        return association == null
                ? 0
                : association.getSourceStartPosition();
    }

    public int getSourceStartPositionLineNumber() {
        return association == null
                ? 0
                : association.getSourceStartLine();
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if (result) {
            Object myObject = getAssociation();
            // The cast assumes that a true result from super.equals means obj is an
            // AssociationAdapter.
            Object otherObject = ((AssociationAdapter)obj).getAssociation();
            result = myObject == null
                    ? otherObject == null
                    : myObject.equals(otherObject);
        }
        return result;
    }
    
    @Override
    public boolean isValid() {
        boolean result = super.isValid();
        if (result) {
            // An adapter is valid only while the wrapped component is valid and the association is
            // still active.
            result = (association.isActive());
        }
        return result;
    }
    
    @Override
    public INavigatorObject recover() {
        INavigatorObject result = null;
        IAssociation latestAssociation = (IAssociation)association.getLatestObject();
        if (latestAssociation != null) {
            IComponent targetComponent = getComponent();
            if (targetComponent != null) {
                // Both the association and its target must have a latest version; if either is
                // gone, null is returned and nothing is recovered.
                IComponent latestTargetComponent = (IComponent)targetComponent.getLatestObject();
                if (latestTargetComponent != null) {
                    result = new AssociationAdapter(latestAssociation, direction, latestTargetComponent, associationsProvider, labelProvider);
                }
            }
        }
        return result;        
    }

    @Override
    protected ModelObjectAdapter cloneForObject(IModelObject latestObject) {
        // An association adapter cannot be rebuilt from a single model object, since it also needs
        // the association; recover builds the replacement instead.
        throw new UnsupportedOperationException();
    }
    
    public AssociationDirection getDirection() {
        return direction;
    }
    
    @Override
    public boolean matchesObject(INavigatorObject anotherObject) {
        boolean result = super.matchesObject(anotherObject);
        if (result) {
            // Two adapters over the same objects still differ if they point in opposite
            // directions.
            result = (((AssociationAdapter)anotherObject).getDirection() == getDirection());
        }
        return result;
    }
}

/*
 * Represents an association between two components in memory only, built from an association type
 * and its from and to components. It has no key, id or XML form, and those methods throw
 * UnsupportedOperationException. Every property query reports absence. Every location query is
 * answered by the to-component, so that component must be non-null for those calls.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ISearchPath;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.UpdateTypeEnum;

import java.io.PrintStream;

public class VirtualAssociation
    implements IAssociation
{

    private static final long serialVersionUID = 1L;

    /**
     * All three fields are set once in the constructor and never change.
     */
    private final IAssociationType associationType;
    
    private final IComponent fromComponent;
    
    /**
     * Every source-location method dereferences this component.
     */
    private final IComponent toComponent;

    public VirtualAssociation(IAssociationType associationType, IComponent fromComponent, IComponent toComponent)
    {
        this.associationType = associationType;
        this.fromComponent = fromComponent;
        this.toComponent = toComponent;
    }

    public IAssociationType getAssociationType()
    {
        return associationType;
    }

    public IComponent getFromComponent()
    {
        return fromComponent;
    }

    public IComponent getToComponent()
    {
        return toComponent;
    }

    /**
     * Inbound gives the to-component and Outbound gives the from-component; any other direction
     * yields null.
     */
    public IComponent getComponent(AssociationDirection direction)
    {
        IComponent result = null;
        switch (direction) {
            case Inbound:
                result = toComponent;
                break;
            case Outbound:
                result = fromComponent;
                break;
        default:
            break;
        }
        return result;
    }

    public boolean isFromOwned()
    {
        // Neither end is treated as owned.
        return false;
    }

    public boolean isToOwned()
    {
        return false;
    }

    @Override
    public AssociationKey getKeyData()
    {
        // No stored key exists for an in-memory association.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getId()
    {
        throw new UnsupportedOperationException();
    }

    

    
    @Override
    public IModelObject getLatestObject()
    {
        // Nothing newer exists, so the association returns itself.
        return this;
    }

    @Override
    public MetamodelObjectTypeEnum getMetamodelObjectType()
    {
        // Reports the AssociationType kind, the same kind getType's value belongs to.
        return MetamodelObjectTypeEnum.AssociationType;
    }

    @Override
    public Object getProperty(String propertyName)
    {
        // Property lookups all report that no property is present.
        return null;
    }

    @Override
    public UpdateTypeEnum getUpdateType()
    {
        // Always reports AnalyzeDeclarations as its update type.
        return UpdateTypeEnum.AnalyzeDeclarations;
    }

    @Override
    public IMetamodelObject getType()
    {
        return associationType;
    }

    @Override
    public boolean hasProperty(String propertyName)
    {
        return false;
    }

    @Override
    public boolean hasPropertyDefaultValue(String propertyName)
    {
        return false;
    }

    @Override
    public boolean isActive()
    {
        // TODO: Verify how this method should behave
        return true;
    }

    @Override
    public boolean matchesKeyData(ModelObjectKey keyData)
    {
        // TODO: Probably only one navigator item can be used per location, yet this needs to be tested
        return false;
    }

    @Override
    public void outputAsXML(PrintStream output, int indentLevel, boolean showIds)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSourceEndPosition()
    {
        // The association's location is taken to be that of its target component, for this and the
        // other location methods alike.
        return toComponent.getSourceEndPosition();
    }

    @Override
    public IResource getSourceResource()
    {
        return toComponent.getSourceResource();
    }

    @Override
    public int getSourceStartLine()
    {
        return toComponent.getSourceStartLine();
    }

    @Override
    public int getSourceStartPosition()
    {
        return toComponent.getSourceStartPosition();
    }

    @Override
    public boolean hasLocation()
    {
        return toComponent.hasLocation();
    }
    
    @Override
    public Object getPropertyIfExists(MetamodelPropertyDescriptor propertyDescriptor)
    {
        return null;
    }

    @Override
    public Object getPropertyIfExists(String propertyName)
    {
        return null;
    }

    @Override
    public ISearchPath getSearchPath()
    {
        // No search path is attached.
        return null;
    }

}

/*
 * Mutable holder for an association found during analysis: setters collect the type, both
 * components, source resource, positions, line and properties, and materialize() hands type,
 * components and resource to the type's provideAssociation, then copies positions and properties
 * onto the created association. Apart from the getters for the collected values, every other
 * IAssociationControl method throws UnsupportedOperationException, except getSearchPath, which
 * returns null. The object therefore only gathers values and reads them back before
 * materialization.
 */
package com.lanrira.studio.analysis.xml;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ISearchPath;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;
import com.lanrira.studio.core.model.UpdateTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.IModelRepository;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class TempAssociation implements IAssociationControl {

    private static final long serialVersionUID = 5852963022974951417L;

    /**
     * Association type whose provideAssociation creates the real association in materialize();
     * null until given to the constructor or to setAssociationType(IAssociationType).
     */
    private IAssociationType type = null;
    private IComponent from = null;
    private IComponent to = null;
    /**
     * Created on the first setProperty call; while it stays null, materialize copies no
     * properties.
     */
    private Map<String, Object> properties = null;
    private IResource resource = null;
    /**
     * Position fields start at -1, meaning unset; materialize copies only values greater than
     * zero, so 0 is ignored as well.
     */
    private int endPosition = -1;
    private int startPosition = -1;
    private int line = -1;
    
    /**
     * Leaves every field unset; the type and both components must be set before materialize is
     * called.
     */
    public TempAssociation() {
    }    
    
    public TempAssociation(IAssociationType type) {
        this.type = type;
    }
    
    public void setAssociationType(IAssociationType type) {
        this.type = type;
    }
    
    public void setFromComponent(IComponent component) {
        this.from = component;
    }
    
    public void setToComponent(IComponent component) {
        this.to = component;
    }
    
    /**
     * Setting the same name twice keeps only the last value, and that is the value materialize
     * copies to the created association.
     */
    public void setProperty(String propertyName, Object newValue) {
        if (properties == null)
            properties = new HashMap<String, Object>();
        
        properties.put(propertyName, newValue);
    }

    public void setSourceResource(IResource resource) {
        this.resource = resource;        
    }

    public void setSourceStartPosition(int position) {
        this.startPosition = position;
    }

    public void setSourceEndPosition(int position) {
        this.endPosition = position;
    }
    
    public void setSourceStartLine(int line) {
        this.line = line;
    }
    
    /**
     * The asserts only fire when assertions are enabled; otherwise a missing type fails with a
     * NullPointerException at the provideAssociation call, while null components are passed to it
     * unchecked.
     */
    protected IAssociationControl materialize() {
        IAssociationControl result = null;
        
        assert type != null;
        assert from != null;
        assert to != null;
        
        // The source resource is still null here if setSourceResource was never called.
        result = type.provideAssociation(this.from, this.to, this.resource);
        
        // Set position info
        if (startPosition > 0)
            result.setSourceStartPosition(startPosition);
        // When no end position was set, the start position doubles as the end: start 120 with end
        // -1 sets both to 120, start 120 with end 150 sets 120 and 150, and start 0 with end -1
        // sets neither.
        if (endPosition > 0)
            result.setSourceEndPosition(endPosition);
        else if (startPosition > 0)
            result.setSourceEndPosition(startPosition);
            
        if (line > 0)
            result.setSourceStartLine(line);
        
        // Set properties as needed
        if (properties != null) {
            // Entries come out in HashMap order, which is unspecified, so properties are applied
            // to the result in no fixed order.
            for (String propName : properties.keySet()) {
                result.setProperty(propName, properties.get(propName));
            }
        }
        
        // This instance keeps its values, so calling materialize again calls provideAssociation
        // again with the same type, components and resource.
        return result;
    }
    
    public IComponent getFromComponent() {
        return from;
    }

    public IComponent getToComponent() {
        return to;
    }

    /**
     * Returns the raw stored value, -1 if unset, not the start-position fallback that materialize
     * applies.
     */
    public int getSourceEndPosition() {
        return endPosition;
    }

    public IResource getSourceResource() {
        return resource;
    }

    public int getSourceStartLine() {
        return line;
    }

    public int getSourceStartPosition() {
        return startPosition;
    }

    //---------------------------------------------------------------------------------------------       
    public void ejectFromComponent() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void ejectToComponent() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    /**
     * Id-based setters are unsupported: this object holds the type and components as objects,
     * never as ids.
     */
    public void setAssociationType(int typeId) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }
    
    public void setFromComponent(int componentId) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setToComponent(int componentId) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    //---------------------------------------------------------------------------------------------    
    public IAssociationType getAssociationType() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public IComponent getComponent(AssociationDirection direction) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public AssociationKey getKeyData() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    //---------------------------------------------------------------------------------------------    
    public int getId() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public IModelObject getLatestObject() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public MetamodelObjectTypeEnum getMetamodelObjectType() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    /**
     * Properties are write-only here: the map is read only by materialize, and every property
     * query throws.
     */
    public Object getProperty(String propertyName) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public Object getPropertyIfExists(String propertyName) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public IMetamodelObject getType() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean hasProperty(String propertyName) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean hasPropertyDefaultValue(String propertyName) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean matchesKeyData(ModelObjectKey keyData) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void outputAsXML(PrintStream output, int indentLevel, boolean showIds) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean hasLocation() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void delete() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public ModelObjectStateEnum getState() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean isClean() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean isInCache() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean isInDb() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean isRecyclable() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void markClean() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean readyForCleanup() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void recycle() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void removeFromCache() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void resumeFromDb() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setId(int id) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setInDb(boolean inDb) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setModelRepository(IModelRepository modelRepository) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setType(IMetamodelObject type) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setType(int typeId) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void removeLocation() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setSourceResource(int resourceId) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public boolean adjustObject() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void copyLocationFrom(ILocatableModelObject anotherObject) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public Object getPropertyIfExists(MetamodelPropertyDescriptor propertyDescriptor) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public UpdateTypeEnum getUpdateType() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setUpdateType(UpdateTypeEnum updateType) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public void setSearchPath(ISearchPath searchPath) {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }
    
    /**
     * Unlike setSearchPath, which throws, this returns null, so a caller reading the search path
     * gets no value instead of an exception.
     */
    public ISearchPath getSearchPath() {
        return null;
    }

    /**
     * Component ids are unsupported; getFromComponent and getToComponent return the stored
     * components instead.
     */
    public int getFromComponentId() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }

    public int getToComponentId() {
        throw new UnsupportedOperationException("Not supported by TempAssociation");
    }
}

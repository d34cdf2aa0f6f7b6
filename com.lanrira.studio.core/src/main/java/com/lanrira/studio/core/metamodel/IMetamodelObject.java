package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.io.Serializable;
import java.util.List;

/**
 * Parent of all objects within the metamodel. Maintains generic information
 * such as id, name, description and weight. Every IMetamodelObject is also an
 * IModelObject factory.
 */
public interface IMetamodelObject extends Serializable {

	/**
	 * Tells which of the three sub-types this object is: resource, component or association.
	 */
	MetamodelObjectTypeEnum getObjectType();

	int getId();
	
    String getName();
    
    public boolean isUnique();

	/**
	 * IResourceType narrows this return type to IResourceType.
	 */
	IMetamodelObject getParent();
	
	/**
	 * Returns immediate children metamodel objects
	 * 
	 * @return list of immediate children metamodel objects
	 */
	public List<IMetamodelObject> getChildren();
	
	/**
	 * Returns non immediate children metamodel objects
	 * 
	 * @return list of nested children metamodel objects
	 */
	public List<IMetamodelObject> getDescendants();

	/**
	 * Returns objects that extend this metamodel
	 * 
	 * @return all metamodel objects that extend this metamodel object
	 */
	public List<IMetamodelObject> getAscendants();
	
    String getDescription();

    /**
     * Float form of the weight. IMetamodelObjectControl also exposes the raw int form that is
     * stored in the database.
     */
    float getWeight();

    /**
     * Descriptions of available properties
     * 
     * @return list of property descriptors
     */
    List<MetamodelPropertyDescriptor> getPropertiesDescriptors();
    
    /**
     * Retrieves a property descriptor by a given name.
     * 
     * @param propertyName
     *            name of the property to search by
     * @return property descriptor or <code>null</code> if no such property
     *         exists
     */
    public MetamodelPropertyDescriptor getPropertyDescriptor(String propertyName);
    
    /**
     * Checks whether there are any properties
     * 
     * @return <code>true</code> if there are property descriptors
     */
    boolean hasPropertiesDescriptors();

    /**
     * Returns the plugins attached through IPluginSupport.addPlugin whose type matches pluginType.
     */
    List<? extends IMetamodelObjectPlugin> getPluginsOfType(MetamodelObjectPluginTypeEnum pluginType);

    /**
     * Returns the separator character that should be used in fully qualified names related
     * to components of this type
     * 
     * @return the separator to use when parsing FQNs
     */
    String getPathSeparator();
    
    /**
     * Creates a new (transient) model object related to this metamodel object
     * <p>The object/s to be created are determined by hierarchy and/or plugins</p>
     * 
     * @return model object (persistent or transient)
     */
    IModelObjectControl createModelObject();
    
    IModelObjectControl recycleModelObject(IModelObjectControl deletedObject);
    
    /**
     * "retreive" is the spelling of the interface methods, and implementors must use it exactly.
     */
    IModelObject retreiveModelObject(int id);
    
    IModelObject retreiveModelObject(ModelObjectKey key);

    List<? extends IModelObject> retreiveModelObjects(ModelObjectKey key);
    
    /**
     * Count for the same key that retreiveModelObjects(ModelObjectKey) takes.
     */
    int retreiveModelObjectsCount(ModelObjectKey key);
}

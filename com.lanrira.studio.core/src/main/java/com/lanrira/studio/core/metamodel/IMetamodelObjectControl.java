package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.repository.model.IModelRepository;

/**
 * Mutable counterpart of IMetamodelObject for building or loading the metamodel. It also accepts
 * plugins.
 */
public interface IMetamodelObjectControl extends IMetamodelObject, IPluginSupport {

    void setObjectType(MetamodelObjectTypeEnum objectType);

    void setId(int anId);

    void setName(String aName);

    /**
     * IComponentTypeControl declares this same signature again.
     */
    void setUnique(boolean aUnique);

    /**
     * Sets parent of this MetamodelObject.
     * <p>This method can ONLY be invoked once for every object and it must be invoked almost immediately after the object is created!!!</p>
     * 
     * @param aParent
     *            IMetamodelObject to be set as parent
     */
    void setParent(IMetamodelObject aParent);

	/**
	 * Assigns this metamodel object to a model repository
	 * @param repository handler of output model repository
	 */
	void setModelRepository(IModelRepository repository);
	
    void setDescription(String aDescription);

    /**
     * For NW Anlyst internal purposes only!
     * Sets ufloat weight as unsigned int
     * To get the weight use getWeight() method
     * @param aWeight
     *            ufloat value of the weight
     */
    void setRawWeight(int aWeight);
    
    /**
     * @return integer value of the raw weight as stored in the database
     */
    int getRawWeight();
    
    /**
     * Set weight as float value
     * 
     * @param aWeight float value
     */
    void setWeight(float aWeight);

    void addPropertyDescriptor(MetamodelPropertyDescriptor propertyDescriptor);

    /**
     * Sets the value getPathSeparator returns, which is used to split fully qualified names.
     */
    void setPathSeparator(String pathSeparator);
 
    /**
     * This method instructs the object to resume itself from the persistent layer.
     * <p>Certain attributes cannot be loaded directly from Hibernate. For example, attributes with a tree
     * relation (parent - Child).</p>
     * 
     * <p>Once the attributes are retrieved, we can resume the object and initialize all transient attributes.</p>
     * 
     * <p><b>Note</b> that this method SHOULD NOT BE USED BY THE USER. The user should use init() instead which cares for 
     * initializing all dependencies.</p>
     */
    void resumeFromDb();

    void finalizeHierarchy();
}

package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * Root interface of all model classes.
 * <p>
 * All model objects are internally identified by the repository database.
 */
public interface IModelObject extends Serializable {



	/**
	 * Unique indicator for the id property.
	 */
	public static final int CHANGED_ID = 257;

	/**
	 * Unique indicator for the type property.
	 */
	public static final int CHANGED_TYPE = 258;

  /** Indicator that the deleted flag has changed on the object. */
  public static final int CHANGED_DELETED = 272;


	/**
	 * Gets a unique id that distinguishes the object
	 * @return database id for the object
	 */
	public abstract int getId();


	/**
	 * Returns the type of this model object as defined by the meta-model.
	 * @return the type of the model object as defined by the meta-model.
	 */
	public abstract IMetamodelObject getType();


	/** Convenience method that gets the top-level general type
	 * of the model object.
	 * @return the top level <type>MetamodelObjectTypeEnum</type>
	 * for the object.
	 */
	public abstract MetamodelObjectTypeEnum getMetamodelObjectType();


  /** 
   * Determines whether the current object matches the supplied key properties.
   * @param key object containing unique parameters to compare with the object
   * @return true if the key values are matched
   */
  public abstract boolean matchesKeyData(ModelObjectKey key);


  /**
   * Gets the key data that can be used to retrieve the local identifiers used
   * by the object.
   * @return a key object containing the model identifiers for this object
  */
  public abstract ModelObjectKey getKeyData();


	/** Indicates whether or not objects are still valid members of the current set
	 * of objects making up the model that is being analyzed.
	 * 
	 * @return true if the object is still considered to be an active participant in the model.
	 */
	public abstract boolean isActive();


  /** 
   * Indicates whether a certain property exists on the object or not.
   *
   * @param propertyName the name of a property of the object
   * @return true if the property has a value defined in the object.
   */
  public abstract boolean hasProperty(String propertyName);


  /**
   * Returns the object of the property or a null if it is not defined.
   * 
   * @param propertyName the name of the desired property.
   * @return the object or null if not found.
   */
	abstract public Object getProperty(String propertyName);

	
 
  /**
   * Returns the object of the property or a null if it is not defined.
   * This will not attempt to load the property.
   * 
   * @param propertyName the name of the desired property.
   * @return the object or null if not found.
   */
  abstract Object getPropertyIfExists(String propertyName);


  /**
   * Returns the object of the property or a null if it is not defined.
   * This will not attempt to load the property.
   * 
   * @param property the descriptor of the desired property.
   * @return the object or null if not found.
   */
  abstract Object getPropertyIfExists(MetamodelPropertyDescriptor property);

  
  /**
   * Indicates whether the object currently holds the default value for the property.
   * 
   * @param propertyName the name of the property to check.
   * @return true if the property is default.
   */
  abstract boolean hasPropertyDefaultValue(String propertyName);


  /** 
	 * Outputs an XML string representing the model object.
	 * 
	 * @param p  the stream to write to
	 * @param indent the indentation level (one tab per level).
	 * @param showIds whether to print the id attribute of each element.
	 */
  public void outputAsXML(PrintStream p, int indent,
      boolean showIds);


  /**
   * Gets the latest known object according to the current local model.
   * 
   * @return the latest known object in the model.
   */
  abstract public IModelObject getLatestObject();

	

}

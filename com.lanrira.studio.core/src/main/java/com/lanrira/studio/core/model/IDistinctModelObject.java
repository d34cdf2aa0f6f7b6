package com.lanrira.studio.core.model;

/**
 * All model objects that are declared by a distinct name and path implement
 * this interface.
 */
public interface IDistinctModelObject extends IModelObject {


	/**
	 * Unique indicator for the displayName property.
	 */
	public static final String PROPERTY_DISPLAY_NAME = "displayName";

	/**
	 * Unique indicator for the displayPath property.
	 */
	public static final String PROPERTY_DISPLAY_PATH = "displayPath";


	/** Flag indicating the name and/or the path have changed. */
	public static final int CHANGED_NAME_PATH = 769;
	

	/** Gets the simple name of the object
	 * @return the name of the object 
	 */
	public abstract String getName();


  /** 
   * Returns the path of the object w/o the simple name.
   * 
   * @return the path of the object
   */
  public abstract String getPath();


  /** 
   * Returns the full path of the object, including the simple name.
   * 
   * @return the full path of the object
   */
  public abstract String getFullName();


  /** 
   * Returns true if the object has a full name.
   * @return true if the object has a full name.
   */
  public abstract boolean hasFullName();


  /**
   * Standard separator used within path names.
   * @return standard path separator used to create and define all objects in the model
   */
  public abstract String getPathSeparator();


  /** 
   * Gets the key data that can be used to retrieve the local identifiers used
   * by the object.
   * @return a key object containing the model identifiers for this object
   */
  public abstract DistinctModelObjectKey getKeyData();


  /**
   * The current display name of the object.
   * @return the name of the object that will be displayed.
   */
  abstract public String getDisplayName();


  /**
   * The current display path of the object.
   * @return the path of the object that will be displayed.
   */
  abstract public String getDisplayPath();


  /**
   * The current display full name of the object.
   * @return the full name of the object that will be displayed.
   */
  abstract public String getDisplayFullName();

}

package com.lanrira.studio.core.model;

/**
 * Interface indicating that a model object can be 
 * located within a certain part of the repository.
 */
public interface ILocatableModelObject extends IModelObject {

	/** Indicates that the source resource has changed. */
	public static final int CHANGED_SOURCE_RESOURCE = 513;

	/** Indicates that the source start position has changed. */
	public static final int CHANGED_SOURCE_START_POSITION = 514;

	/** Indicates that the source end position has changed. */
	public static final int CHANGED_SOURCE_END_POSITION = 515;

  
  /** 
   * Gets the source location of the model object.
   * @return the IResource representing the 
   * location of the source of this model object.
   */
  public abstract IResource getSourceResource();


  /**
   * This is the start position within getSourceResource(). getSourceStartLine gives the line
   * number instead.
   */
  abstract public int getSourceStartPosition();

  /** 
   * Gets start line in the source location of the model object.
   * @return line number where the object occurs
   */
  abstract public int getSourceStartLine();

  /**
   * This is the end position within getSourceResource(), matching getSourceStartPosition.
   */
  abstract public int getSourceEndPosition();


  /**
   * Indicates whether this object has location data.
   * 
   * @return true if the object has location data recorded.
   */
  abstract public boolean hasLocation();

	
}

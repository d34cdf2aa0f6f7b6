package com.lanrira.studio.core.model;

/**
 * Interface that extends ILocatableModelObject to add features
 * that are available only to the plug-in.
 * 
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface ILocatableModelObjectControl extends ILocatableModelObject, IModelObjectControl {
	
	  /**
	   * This is a property name passed by string, like the PROPERTY_ keys in IDistinctModelObject.
	   * Changing the text changes the key used to look up the value, so values stored under the
	   * old name would not be found.
	   */
	  public static final String PROPERTY_LINE_NUMBER = "lineNumber";

  /**
   * Set the source resource that defines this model object.
   * 
   * @param source the source for the model object.
   */
  abstract void setSourceResource(IResource source);

  
  /**
   * Set the source resource that defines this model object by id.
   * 
   * @param resourceId the id of the resource in the model repository.
   */
  abstract void setSourceResource(int resourceId);

  
  /**
   * Set the position indicating where the model object
   * occurs in the source.
   * 
   * @param startPosition the start position in the model object's source.
   */
  abstract void setSourceStartPosition(int startPosition);

  
  /**
   * Set the line indicating where the model object
   * occurs in the source.
   * 
   * @param startLine the start line number in the model object's source.
   */
  abstract void setSourceStartLine(int startLine);

  
  /**
   * Set the position indicating where the model object
   * ends in the source. 
   * 
   * @param endPosition the end position in the model object's source.
   */
  abstract void setSourceEndPosition(int endPosition);


  /**
   * Removes the locatable data such as source resource
   * and position information from the object.
   */
  abstract void removeLocation();


  /**
   * Copies the locatable data from the source object into this objects locatable data.
   * 
   * @param source the source to copy the locatable data from.
   */
  abstract void copyLocationFrom(ILocatableModelObject source);


	
}

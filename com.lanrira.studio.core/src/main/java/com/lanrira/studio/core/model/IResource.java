package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IResourceType;

import java.util.Date;
import java.util.List;

/**
 * Represents an individual file or an object that has
 * a similar definition as a file within the repository.
 */
public interface IResource extends IDistinctModelObject {

  /**
   * Standard extension delimiter used within file names.
   */
  public static final char FILE_EXT_DELIM = '.';

  /**
   * Standard separator used within path names.
   */
  public static final char FILE_PATH_DELIM = '/';


  /**
   * Unique indicator for the lastUpdate property.
   */
  public static final int CHANGED_LAST_UPDATE = 1025;


  /** 
   * Gets the file type or extension of the represented
   * file or resource.
   * 
   * @return the file type or extension of the file or resource.
   */
  abstract public String getFileExtension();


  /**
   * The last time the resource was updated.
   * @return the date of the last update.
   */
  abstract public Date getLastUpdate();


  /**
   * The last time the resource was updated as specified by the desired update
   * type.
   *
   * @param updateType the type of update.
   * @return the date of the last update of the specified type.
   */
  abstract public Date getLastUpdate(UpdateTypeEnum updateType);


  /**
   * Returns the resource type of this resource.
   * 
   * @return the resource type of the resource
   */
  abstract public IResourceType getResourceType();


  /** 
   * Get the definition of how to distinguish this resource from other 
   * resources.
   * @return the resource key of the object.
   */
  abstract public ResourceKey getKeyData();


  /**
   * Gets all of the declared components within the resource.
   * @return the list of declared components in the resource
   */
  abstract public List<IComponent> getDeclaredComponents();


  /**
   * Gets all of the declared components within the resource whose source
   * range contains the given position.
   * 
   * @param position a text position (offset) in the resource.
   * @return the list of declared components in the resource
   */
  abstract public List<IComponent> getDeclaredComponentsAt(int position);


  /**
   * Gets all of the declared associations within the resource.
   * @return the list of declared associations in the resource
   */
  abstract public List<IAssociation> getDeclaredAssociations();


  /**
   * Function that does the same thing as the getDeclaredAssociations method
   * but returns the associations whose source range contains the given position.
   * 
   * @param position a text position (offset) in the resource.
   * @return the list of declared associations in the resource
   */
  abstract public List<IAssociation> getDeclaredAssociationsAt(int position);

}

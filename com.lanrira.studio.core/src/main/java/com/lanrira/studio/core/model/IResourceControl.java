package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IResourceType;

import java.util.Date;

/**
 * Interface that extends IResource to add features
 * that are available only to the plug-in.
 * 
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface IResourceControl extends IResource, IDistinctModelObjectControl {
  
  /**
   * The date of the last update reported by this resource.  
   * @param lastUpdate the date to report as the last update.
   */
  abstract void setLastUpdate(Date lastUpdate);


  /**
   * The date of the last resource update of the specified type.  
   * @param lastUpdate the date to report as the last update.
   * @param updateType the type of update.
   */
  abstract void setLastUpdate(Date lastUpdate, UpdateTypeEnum updateType);

  /**
   * Updates the resource type of the object.
   * @param resourceType the resource type to set on the object.
   */
  abstract void setResourceType(IResourceType resourceType);


  /**
   * Updates the resource type of the object by database id.
   * 
   * @param resourceTypeId the id of the resource type in the meta-model.
   */
  abstract void setResourceType(int resourceTypeId);


}

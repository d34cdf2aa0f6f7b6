package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IComponentType;

/**
 * Interface that extends IComponent to add features
 * that are available only to the plug-in.
 * 
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface IComponentControl extends IComponent, IDistinctModelObjectControl, ILocatableModelObjectControl  {
  
  /**
   * Updates the component type of the object.
   * @param componentType the component type to set on the object.
   */
  abstract void setComponentType(IComponentType componentType);


  /**
   * Updates the component type of the object by database id.
   * 
   * @param componentTypeId the id of the component type in the meta-model.
   */
  abstract void setComponentType(int componentTypeId);
  

  /**
   * Updates the query data of the object.
   * @param queryData the queryData to set
   */
  abstract void setQueryData(String queryData);


  /** 
   * Removes the association to the resource.
   */
  abstract void disassociateFromResource();

	
}

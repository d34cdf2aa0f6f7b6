package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IAssociationType;

/**
 * Control object extension supporting functionality that is allowed to modify 
 * information about the associated object.
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface IAssociationControl extends IAssociation, IModelObjectControl, ILocatableModelObjectControl {

	/**
	 * Sets the association type of this relationship.  
	 * @param associationType
	 */
	abstract void setAssociationType(IAssociationType associationType);
	
	/**
	 * Sets the association type of this relationship by id.  
	 * 
	 * @param associationTypeId the id of the meta-model association type
	 * of the association.
	 */
	abstract void setAssociationType(int associationTypeId);
	
	/**
	 * Creates the FROM side of this relationship
	 * @param component the IComponent to sets as the FROM side of this relationship.
	 */
	abstract void setFromComponent(IComponent component);
	
	
  /**
   * Creates the FROM side of this relationship by id.
   * 
   * @param componentId the id of the model component of the object to set as
   * the FROM side of this relationship.
   */
  abstract void setFromComponent(int componentId);
	
	
	/**
	 * Creates the TO side of this relationship
	 * @param component the IComponent to sets as the TO side of this relationship.
	 */
	abstract void setToComponent(IComponent component);
	
	
  /**
   * Creates the TO side of this relationship by id.
   * 
   * @param componentId the id of the model component of the object to set as
   * the TO side of this relationship.
   */
  abstract void setToComponent(int componentId);


  /**
   * Effectively disassociates the FROM from the actual component during deletion process.
   * Should only be used internally by the API.
   */
  abstract void ejectFromComponent();


  /**
   * Effectively disassociates the TO from the actual component during deletion process.
   * Should only be used internally by the API.
   */
  abstract void ejectToComponent();



  /**
	 * @param updateType the update type of the association.
	 */
	abstract void setUpdateType(UpdateTypeEnum updateType);


  /**
   * @param searchPath the search path that adjust the score of this association.
   */
  abstract void setSearchPath(ISearchPath searchPath);

  /**
   * Id of the FROM component.
   * @return the id of the FROM component.
   */
  abstract int getFromComponentId();


  /**
   * Id of the TO component.
   * @return the id of the TO component.
   */
  abstract int getToComponentId();

}

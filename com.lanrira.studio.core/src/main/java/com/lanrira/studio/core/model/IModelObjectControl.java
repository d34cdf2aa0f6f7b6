package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.IModelRepository;

/**
 * Control object extension supporting functionality that is allowed to modify
 * information about the model object.
 * <p>
 * Control object apply only to in memory objects.  They do not actually change persisted data
 * unless they are saved via API.
 */
public interface IModelObjectControl extends IModelObject {

  /**
   * The current state of the object.
   * @return the current state of the object.
   */
  abstract ModelObjectStateEnum getState();
  
	/**
	 * Indicates whether the object is unchanged since it was
	 * last retrieved from the repository.
	 * @return true if the object has not changed since it was loaded.
	 */
	abstract boolean isClean();


	/**
	 * Indicates whether this object exists in the repository.
	 * @return true if the object exists in the repository.
	 */
	abstract boolean isInDb();
	

	/**
	 * Sets whether the current object should be considered to be
	 * in the repository.
	 * @param inDb true if the object exists in the repository.
	 */
	abstract void setInDb(boolean inDb);

	
	/**
	 * Indicates whether this object is tracked in the local cache.
	 * @return true if the object is tracked by the local repository.
	 */
	abstract boolean isInCache();

	/**
	 * Indicates which API repository should be used by the object.
	 * 
	 * @param modelRepository the repository object to link with
	 * this object.
	 */
	abstract void setModelRepository(IModelRepository modelRepository);


  /** Indicates which API repository should be used by the object.
   * 
   * @param metamodelRepository the repository to be used by the model object.
   */
  abstract void setMetamodelRepository(IMetamodelRepository metamodelRepository);


	/**
	 * Sets the id of the object.
	 * 
	 * @param id A foreign id that represents the object in the repository.
	 */
	abstract void setId(int id);


	/**
	 * Sets the meta-model type of the model object.
	 * @param type the type of the meta-model object.
	 */
	abstract void setType(IMetamodelObject type);

	
	/**
	 * Sets the meta-model type of the model object by id.
	 * @param typeId the unique id of the meta-model object.
	 */
	abstract void setType(int typeId);


	/**
	 * Marks the object as deleted.
	 */
	abstract void delete();
	

  /**
   * Marks the object with a 'no longer active' flag.
   * 
   * This is a special state that allows the object to be recycled even though
   * not physically deleted.
   */
  abstract void recycle();

  
  /**
   * Indicates whether the object can be re-used later by a different factory creation
   * call.
   * 
   * @return true if the object can be re-used by a later creation call.
   */
  abstract boolean isRecyclable();

  
	/**
	 * Indicates whether the object can be removed from the local
	 * cache.
	 * @return true if the object can be removed.
	 */
	abstract boolean readyForCleanup();

	/**
	 * Set the object to be clean whether or not it has been changed.
	 */
	abstract void markClean();

	/** Marks a dynamically generated object as clean. 
	 * The dynamicObject must have an id and type defined for it.
	 */
	abstract void resumeFromDb();

	
	/**
	 * Sets the object of the property, adding it to the
	 * property map if not already defined.
	 * 
	 * @param propertyName the name of the property.
	 * @param value the object value of the property.
	 */
	abstract void setProperty(String propertyName, Object value);


  /**
	 * Removes an object from the cache but does not 
	 * change its state.  This is a low level internal method
	 * that is not meant to be used outside the API.
	 */
	abstract void removeFromCache();
	

  /** Gives the model object the opportunity to change
   * its internal state if necessary.
   * @return true if the object adjustment is successful.
   */
  abstract boolean adjustObject();



	
}

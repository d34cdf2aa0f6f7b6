package com.lanrira.studio.core.repository.object;

import java.io.Serializable;

/**
 * This is an interface that represents a generic object repository.
 * This kind of repositories are use to store different objects indexed by a particular
 * name in some persistent storing 
 */
public interface IObjectRespository 
{
	/**
	 * Sets an object in the repository.
	 * @param name unique name that identifies this object
	 * @param object object to be stored in the repository
	 */
	public void setObject(String name, Serializable object);
	
	/**
	 * Retrieves an object from the repository.
	 * @param name unique name that identifies this object
	 * @return the object wrapped in an {@link IRepositoryObjectWrapper}.
	 */
	public IRepositoryObjectWrapper getObject(String name);
}

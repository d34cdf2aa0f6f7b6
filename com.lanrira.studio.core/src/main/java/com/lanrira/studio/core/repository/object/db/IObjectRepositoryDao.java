package com.lanrira.studio.core.repository.object.db;

import com.lanrira.studio.core.repository.db.IObjectDao;
import com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper;

import java.io.Serializable;

/**
 * Interface in charge of communication towards the database where the objects are 
 * stored. It is implemented using the Spring DAO pattern.
 */
public interface IObjectRepositoryDao extends IObjectDao 
{
	/**
	 * Creates if a new {@link Serializable} object with its corresponding
	 * name or update an existing one. 
	 * @param name unique name given to identify the object
	 * @param object object that will be stored 
	 */
	public void createOrUpdateObject(String name, Serializable object);
	
	/**
	 * Retrieves an object from the repository
	 * @param name name used to identify the object
	 * @return the object wrapped into an {@link IRepositoryObjectWrapper}
	 */
	public IRepositoryObjectWrapper retrieveObject(String name);
}

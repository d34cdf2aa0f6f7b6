package com.lanrira.studio.core.repository.object;

import com.lanrira.studio.core.repository.object.db.IObjectRepositoryDao;

import java.io.Serializable;

/**
 * {@link IObjectRespository} default concrete implementation.
 */
public class ObjectRepository implements IObjectRespository 
{
	/**
	 * Stores an instance of {@link IObjectRepositoryDao} implementor
	 */
	protected IObjectRepositoryDao objectRepositoryDao = null;

	/**
	 * Retrieves the stored {@link IObjectRepositoryDao} implenter instance
	 * @return a {@link IObjectRepositoryDao} implementer instance
	 */
	protected IObjectRepositoryDao getObjectRepositoryDao()
	{
		// Both getObject and setObject go through this getter rather than the field, so a subclass
		// overriding it changes where both read and write.
		return this.objectRepositoryDao;
	}
	
	/**
	 * Sets the {@link IObjectRepositoryDao} implenter instance
	 * @param objectRepositoryDao instance of {@link IObjectRepositoryDao} implementer 
	 */
	public void setObjectRepositoryDao(IObjectRepositoryDao objectRepositoryDao)
	{
		this.objectRepositoryDao = objectRepositoryDao;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.IObjectRespository#getObject(java.lang.String)
	 */
	public IRepositoryObjectWrapper getObject(String name) 
	{
		// Calling this before setObjectRepositoryDao throws NullPointerException.
		return this.getObjectRepositoryDao().retrieveObject(name);
	}

	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.IObjectRespository#setObject(java.lang.String, java.io.Serializable)
	 */
	public void setObject(String name, Serializable object) 
	{
		// Storing under a name that already exists replaces the earlier object.
		this.getObjectRepositoryDao().createOrUpdateObject(name, object);
	}

}

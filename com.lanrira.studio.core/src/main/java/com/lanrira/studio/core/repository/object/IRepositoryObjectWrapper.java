package com.lanrira.studio.core.repository.object;

import java.io.Serializable;
import java.util.Date;

/**
 * Defines a contract that wraps an object with the time that was saved 
 * in the repository 
 */
public interface IRepositoryObjectWrapper
{
	/**
	 * Retrieves the object name
	 * @return a String that identifies this object
	 */
	public String getName(); 
	/**
	 * Retreive the time when this object was last saved.
	 * @return a {@link Date} represening the time when this object was last saved
	 */
	public Date getLastUpdate();
	/**
	 * Retrieves the stored object
	 * @return an object that is {@link Serializable}
	 */
	public Serializable getObject();
}

package com.lanrira.studio.core.repository.object;

import java.io.Serializable;
import java.util.Date;

/**
 * This class is default implenter of {@link IRepositoryObjectWrapper}
 */
public class RepositoryObjectWrapper implements IRepositoryObjectWrapper 
{
	/**
	 * Object's name
	 */
	private String name = null;
	/**
	 * When the object was lastly updated
	 */
	private Date lastUpdate = null;
	/**
	 * Stores the object that this wraps 
	 */
	private Serializable object = null;
	
	/**
	 * Constructor
	 * @param name unique name that identifies this object
	 * @param lastUpdate date when this object was stored in the repository
	 * @param object object that will be wrapped
	 */
	public RepositoryObjectWrapper(String name, Date lastUpdate, Serializable object)
	{
		// Values are stored as given, with no null check; the caller's Date instance is kept, so
		// changing that Date afterwards changes what getLastUpdate returns.
		this.name = name;
		this.lastUpdate = lastUpdate;
		this.object = object;
	}

	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper#getName()
	 */
	public String getName() 
	{
		return this.name; 
	}

	/**
	 * Sets the object name
	 * @param name name that identities this object
	 */
	protected void setName(String name)
	{
		// The setters are protected, so only subclasses and classes in this package can change a
		// wrapper after construction.
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper#getLastUpdate()
	 */
	public Date getLastUpdate() 
	{
		// Returns the stored Date itself, not a copy.
		return this.lastUpdate;
	}

	/**
	 * Sets the time this object was lastly updated
	 * @param lastUpdate {@link Date} in which this object was lastly updated
	 */
	protected void setLastUpdate(Date lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper#getObject()
	 */
	public Serializable getObject() 
	{
		return this.object;
		
	}

	/**
	 * Sets the object this instance wraps 
	 * @param object a {@link Serializable} object
	 */
	protected void setObject(Serializable object)
	{
		this.object = object;
	}
}

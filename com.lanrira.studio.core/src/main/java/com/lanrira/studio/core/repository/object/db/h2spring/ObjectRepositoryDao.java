package com.lanrira.studio.core.repository.object.db.h2spring;

import com.lanrira.studio.core.repository.IResumable;
import com.lanrira.studio.core.repository.db.h2spring.AbstractObjectDao;
import com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper;
import com.lanrira.studio.core.repository.object.RepositoryObjectWrapper;
import com.lanrira.studio.core.repository.object.db.IObjectRepositoryDao;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * This class implements the {@link IObjectRepositoryDao}.
 * Refer to the documentation of that interface for more information on how this class works 
 */
public class ObjectRepositoryDao extends AbstractObjectDao implements	IObjectRepositoryDao 
{
	/**
	 * Represents the delete SQL statement used to delete an object from the database.
	 */
	protected static final String DELETE_SQL = "DELETE FROM OBJECTS_REPOSITORY WHERE NAME=?";
	/**
	 * Represents the insert SQL statement used to create an object in the database
	 */
	protected static final  String INSERT_SQL = "INSERT INTO OBJECTS_REPOSITORY(NAME, CLASS, LAST_UPDATE, OBJECT) VALUES(?, ?, ?, ?)";
	/**
	 * Represents the retrieve SQL statement used to retrieve an object from the database.
	 */
	protected static final String RETRIEVE_SQL = "SELECT LAST_UPDATE, OBJECT FROM OBJECTS_REPOSITORY WHERE NAME=?"; 
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.db.IObjectRepositoryDao#createOrUpdateObject(java.lang.String, java.io.Serializable)
	 */
	public void createOrUpdateObject(String name, Serializable object) 
	{
		// An update is a delete followed by an insert, so the row always gets a fresh LAST_UPDATE
		// and CLASS. Deleting a name with no row affects nothing, which makes this the create path
		// as well.
		this.deleteObject(name);
		this.createObject(name, object);
	}
	
	/**
	 * Create an object in the database. The object's class is saved.
	 * @param name unique name used to identify the object
	 * @param object object to be stored
	 */
	private void createObject(String name, Serializable object)
	{
		// The runtime class name is stored next to the object, so the object must not be null.
		// LAST_UPDATE is taken from the local clock at insert time.
		this.getSimpleJdbcTemplate().update(INSERT_SQL, name, object.getClass().getName(), new Date(System.currentTimeMillis()), object);
	}
	
	/**
	 * Delete an object from the database
	 * @param name object's name to delete
	 */
	private void deleteObject(String name)
	{
		this.getSimpleJdbcTemplate().update(DELETE_SQL, name);
	}

	/* (non-Javadoc)
	 * @see com.lanrira.studio.core.repository.object.db.IObjectRepositoryDao#retrieveObject(java.lang.String)
	 */
	public IRepositoryObjectWrapper retrieveObject(final String name) 
	{
		List<IRepositoryObjectWrapper> results = this.getSimpleJdbcTemplate().query(RETRIEVE_SQL, new RowMapper<IRepositoryObjectWrapper>() {
			public IRepositoryObjectWrapper mapRow(ResultSet resultSet, int rowNum)
					throws SQLException {
				// The name comes from the argument because RETRIEVE_SQL selects only LAST_UPDATE
				// (column 1) and OBJECT (column 2).
				return new RepositoryObjectWrapper(name, resultSet.getTimestamp(1), (Serializable) ObjectRepositoryDao.this.readObjectFromResultset(resultSet, 2));
			}}, name);
		IRepositoryObjectWrapper result = (IRepositoryObjectWrapper) this.checkSingleResult(results);
		// When nothing was found this step is skipped and null is returned.
		if(result != null && result.getObject() instanceof IResumable)
		{
			((IResumable)result.getObject()).resume();
		}
		return result;
	}
}

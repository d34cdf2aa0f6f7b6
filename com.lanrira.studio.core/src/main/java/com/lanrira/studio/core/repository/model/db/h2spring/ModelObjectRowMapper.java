/*
 * Turns a result row into a model object, with column 1 holding the numeric id and column 2 the
 * Java-serialized object. A row whose id is already cached yields the cached instance. Otherwise
 * the object is deserialized, marked as clean and stored in the database, and added to the cache.
 * The repository cache and the general type must both be set through the setters before mapRow is
 * called.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.repository.model.IModelRepositoryCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class ModelObjectRowMapper implements ParameterizedRowMapper<IModelObjectControl> {

	private final Log logger = LogFactory.getLog(getClass());

	IModelRepositoryCache repositoryCache = null;
	MetamodelObjectTypeEnum generalType = null;

	public ModelObjectRowMapper() {
	}
	
	public void setRepositoryCache(IModelRepositoryCache repositoryCache) {
		this.repositoryCache = repositoryCache;
	}
	
	public void setGeneralType(MetamodelObjectTypeEnum generalType) {
		this.generalType = generalType;
	}
	
	public IModelRepositoryCache getRepositoryCache() {
		return repositoryCache;
	}
	
	public IModelObjectControl mapRow(ResultSet rs, int rowNum) throws SQLException {

		assert (repositoryCache != null);
		assert (generalType != null);		
		
		IModelObjectControl result = null;
		
		int id = rs.getInt(1);
		
		// Locking the shared enum constant makes the cache lookup and the add one step for every
		// mapper of the same type, so two threads reading the same id do not both deserialize and
		// cache it.
		synchronized (generalType) {
			
			// Ids of zero or below skip the cache and are always read from the blob.
			result = (id > 0) ? repositoryCache.findObjectInCache(generalType, id) : null;
			
			if (result == null) {
				
				result = (IModelObjectControl) readObjectFromResultset(rs, 2);
				finalizeRetrievedObject(result);
			}
		}
		
		assert (result != null);
		
		return result;
	}

	protected Object readObjectFromResultset(ResultSet rs, int columnIndex)
			throws SQLException {

		InputStream bis = null;
		ObjectInputStream ois = null;

		// I/O and class-loading failures are rethrown as SQLException, so callers see one
		// exception type; errors while closing in the finally block are ignored.
		try {
			bis = rs.getBinaryStream(columnIndex);
			ois = new ObjectInputStream(bis);
			return ois.readObject();
		} catch (IOException ioe) {
			throw new SQLException("Object IO failed: " + ioe.toString());
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException(
					"Cannot read object, class not found: " + cnfe.toString());
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	protected void finalizeRetrievedObject(IModelObjectControl result) {

		assert (result != null);

		result.resumeFromDb();
		result.markClean();
		result.setInDb(true);

		// A failed cache add is only logged; the object is still returned to the caller.
		if (!repositoryCache.addToCache(result)) {
			logger.error("Failed to add object to cache: " + result);
		}
	}

}

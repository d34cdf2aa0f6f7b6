/*
 * Stores resources in the RESOURCES table, one row per resource with its name, path, update time,
 * type id and serialized object. It reads them back by id, by exact name and path, or by path
 * prefix. retrieveManyByKeyData first asks the superclass and handles a ResourceKey only when that
 * returns null; the result is then passed through checkMultipleResults. Lookups go through the
 * result set extractor for the key, so rows may be filtered by the key as well as by the SQL.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ResourceKey;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;

public class ResourceDao extends GenericModelObjectDao {

	private static final String TABLE_NAME = "RESOURCES";
	
	protected static final String INSERT_SQL =
	    "INSERT INTO " + TABLE_NAME + "(ID, NAME, PATH, LAST_UPDATE, RSRC_TYPE_ID, OBJECT) "
	    + "VALUES (?, ?, ?, ?, ?, ?)";
	
	protected static final String GET_BY_NAME_SQL =
		"SELECT ID, OBJECT FROM " + TABLE_NAME + " WHERE NAME = ? AND PATH = ?";

	protected static final String GET_BY_PATH_PREFIX_SQL =
		"SELECT ID, OBJECT FROM " + TABLE_NAME + " WHERE PATH LIKE ? ORDER BY PATH, NAME";
	
	protected static final String UPDATE_SQL =
	    "UPDATE " + TABLE_NAME + " SET NAME=?, PATH=?, LAST_UPDATE=?, RSRC_TYPE_ID=?, OBJECT=? WHERE ID=?";

	public ResourceDao() {
		setTableName(TABLE_NAME);
	}

	protected int createUpdateObject(IModelObjectControl modelObject, final boolean isNew) {
		
		final IResource newResource = (IResource) modelObject;
		String sql = isNew ? INSERT_SQL : UPDATE_SQL;
		
		// Returns the affected row count reported by the JDBC template.
		return getJdbcTemplate().update(sql, new PreparedStatementSetter() {
			
			public void setValues(PreparedStatement ps) throws SQLException {
		        
				// Parameter order follows the chosen SQL. An insert binds ID first (1 ID, 2 NAME,
				// 3 PATH, 4 LAST_UPDATE, 5 RSRC_TYPE_ID, 6 OBJECT). An update binds NAME through
				// OBJECT as 1 to 5 and ID last as 6 for the WHERE clause.
				int arg = 1;
				
		        if (isNew) {
		            ps.setInt(arg++, newResource.getId());
		        }
		        
		        ps.setString(arg++, newResource.getName());
		        ps.setString(arg++, newResource.getPath());
		        
		        // A missing update time is written as the current time.
		        Date lastUpdate = newResource.getLastUpdate();
		        ps.setTimestamp(arg++, new Timestamp(lastUpdate == null ? System.currentTimeMillis() : lastUpdate.getTime()));
		        
		        ps.setInt(arg++, newResource.getType().getId());
		        
		        writeObjectToStatement(modelObject, ps, arg++);
		        
		        if (!isNew) {
				    ps.setInt(arg++, newResource.getId());
				}
			}
		});
	}
	
	private List<? extends IModelObjectControl> retrieveByFullName(String name, String path,
			ResourceKey keyData) {
		
		List<IModelObjectControl> results = getJdbcTemplate().query(GET_BY_NAME_SQL,
				getResultSetExtractor(keyData),
				new Object[] {name, path});
		return results;
	}

	private List<? extends IModelObjectControl> retrieveByPathPrefix(String pathPrefix, ResourceKey keyData) {
		// A prefix such as /a/b becomes the LIKE pattern /a/b%, so every path starting with it
		// matches, sorted by path and then by name.
		List<IModelObjectControl> results = getJdbcTemplate().query(GET_BY_PATH_PREFIX_SQL,
				getResultSetExtractor(keyData),
				new Object[] {pathPrefix + '%'});
		return results;
	}
	
	public IModelObjectControl retrieveOneByKeyData(ModelObjectKey keyData) {
		
		// Only lookup by a positive id is supported; any other key throws.
		if (keyData.getId() > 0) {
			return retrieveById(keyData.getId());
		}
		
		throw new UnsupportedOperationException("Use retrieveManyByKeyData instead");
	}

	public List<? extends IModelObjectControl> retrieveManyByKeyData(ModelObjectKey keyData) {
		
		List<? extends IModelObjectControl> results = super.retrieveManyByKeyData(keyData);
		
		if (results == null) {
			
			if (!(keyData instanceof ResourceKey)) {
				throw new UnsupportedOperationException("Unknown key type for retrieveManyByKeyData: "
						+ keyData.getClass().getName());
			}
			
			ResourceKey resourceKey = (ResourceKey) keyData;
			// A prefix key matches a whole path subtree, while any other ResourceKey needs both
			// name and path to match exactly.
			if (resourceKey.isPathPrefix()) {
				results = retrieveByPathPrefix(resourceKey.getPath(), resourceKey);
			} else {
				results = retrieveByFullName(resourceKey.getName(), resourceKey.getPath(), resourceKey);
			}
		}
		
		if (results != null) {
			// verify correctness
			results = checkMultipleResults(results, keyData);
		}
		
		return results;
	}
	
	public Integer retrieveCountByKeyData(ModelObjectKey keyData) {

		Integer result = super.retrieveCountByKeyData(keyData);
		// When the superclass yields null there is no fallback here, so the call throws.
		if (result == null) {
			throw new UnsupportedOperationException("ResourceDao does not support retrieveCountByKeyData");
		}
		
		return result;
	}

}

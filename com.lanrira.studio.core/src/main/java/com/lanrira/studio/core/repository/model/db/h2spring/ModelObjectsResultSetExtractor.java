/*
 * Collects the rows of a result set into model objects through a row mapper. It keeps only
 * non-null, active objects and, when a code-comparable key was given, only those that match it.
 * When no row passes, extractData returns null rather than an empty list.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class ModelObjectsResultSetExtractor implements
		ResultSetExtractor<List<IModelObjectControl>> {

	private final RowMapper<IModelObjectControl> rowMapper;
	private final ModelObjectKey keyData;

	public ModelObjectsResultSetExtractor(RowMapper<IModelObjectControl> rowMapper) {
		this(rowMapper, null);
	}
	
	public ModelObjectsResultSetExtractor(RowMapper<IModelObjectControl> rowMapper, ModelObjectKey keyData) {
		this.rowMapper = rowMapper;
		this.keyData = checkKey(keyData);
	}

	/**
	 * Keys that cannot compare by code are dropped to null, which turns off key filtering.
	 */
	private ModelObjectKey checkKey(ModelObjectKey keyData) {
		
		ModelObjectKey result = null;
		
		if ((keyData != null) && keyData.supportsCompareByCode()) { 
			result = keyData;
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<IModelObjectControl> extractData(ResultSet rs) throws SQLException,
			DataAccessException {

		int rowNum = 0;
		List<IModelObjectControl> allFoundObjects = null;

		while (rs.next()) {

			IModelObjectControl currentObject = rowMapper.mapRow(rs, rowNum++);
			
			boolean add = true;
			
			if (currentObject == null) {
				add = false;
			} else if (!currentObject.isActive()) {
				add = false;
			} else if (keyData != null) {
				add = currentObject.matchesKeyData(keyData);
			}
						
			if (add) {
			    // The list is built lazily on the first kept row, so for example three rows that
			    // are all inactive give null.
			    if (allFoundObjects == null) {
			        allFoundObjects = new ArrayList<IModelObjectControl>();
			    }
			    allFoundObjects.add(currentObject);
			}
		}

		return allFoundObjects;
	}

}

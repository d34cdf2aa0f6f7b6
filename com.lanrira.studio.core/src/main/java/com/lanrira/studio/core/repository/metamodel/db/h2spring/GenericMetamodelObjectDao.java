/*
 * Writes metamodel objects as rows of ID, name, parent id, description and weight into the table
 * the base class names. It also updates description and weight by ID.
 */
package com.lanrira.studio.core.repository.metamodel.db.h2spring;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.repository.db.h2spring.AbstractObjectDao;
import com.lanrira.studio.core.repository.metamodel.db.IMetamodelObjectDao;

public class GenericMetamodelObjectDao extends AbstractObjectDao implements
		IMetamodelObjectDao {

	protected final static String INSERT_SQL_1 = "INSERT INTO ";
	protected final static String INSERT_SQL_2 = "(ID, NAME, PARENT, DESCRIPTION, WEIGHT) VALUES (?, ?, ?, ?, ?)";
	protected final static String UPDATE_SQL = "UPDATE %s SET DESCRIPTION=?, WEIGHT=? WHERE ID=?";

	/**
	 * The table name is spliced into the SQL text rather than bound, and the five values then bind
	 * in column order.
	 */
	public void createObject(IMetamodelObject object) {
		String sql = new StringBuilder(INSERT_SQL_1).append(getTableName())
				.append(INSERT_SQL_2).toString();

		// An object without a parent is stored with parent id 0.
		int parentId = (object.getParent() == null) ? 0 : object.getParent()
				.getId();
		// A null description is stored as an empty string, here and in updateObject.
		String description = (object.getDescription() == null) ? ""
				: object.getDescription();
		getSimpleJdbcTemplate().update(
				sql,
				new Object[] { object.getId(), object.getName(), parentId,
						description, object.getWeight() });
	}

	/**
	 * Name and parent stay as stored; only description and weight change.
	 */
	public void updateObject(IMetamodelObject object) {
		String sql = String.format(UPDATE_SQL, getTableName());
		String description = (object.getDescription() == null) ? ""
				: object.getDescription();
		getSimpleJdbcTemplate().update(
				sql,
				new Object[] { description, object.getWeight(),
						object.getId() });
	}

}

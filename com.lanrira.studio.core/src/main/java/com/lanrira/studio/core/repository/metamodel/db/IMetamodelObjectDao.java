/*
 * Contract for persisting metamodel objects: inserting a new row, or updating an existing one.
 */
package com.lanrira.studio.core.repository.metamodel.db;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.repository.db.IObjectDao;

public interface IMetamodelObjectDao extends IObjectDao {

	void createObject(IMetamodelObject object);

	void updateObject(IMetamodelObject object);
}

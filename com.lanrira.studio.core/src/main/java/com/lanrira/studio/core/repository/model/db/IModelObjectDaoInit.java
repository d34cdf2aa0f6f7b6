package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

/**
 * The initialization interface for <code>IModelObjectDao</code> (which is also <code>IObjectDao</code>). 
 * 
 */
public interface IModelObjectDaoInit {

	/**
	 * Prepares the DAO for specific metamodel object type.
	 * @param generalType The metamodel object type for which the DAO will be used.
	 */
	void setGeneralType(MetamodelObjectTypeEnum generalType);
}

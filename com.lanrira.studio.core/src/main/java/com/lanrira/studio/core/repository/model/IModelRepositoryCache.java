/*
 * Declares a cache of model object controls, found by type and id, that can be added to and
 * reports a dirty flag.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObjectControl;

public interface IModelRepositoryCache {
	IModelObjectControl findObjectInCache(MetamodelObjectTypeEnum type, int objectId);
	boolean addToCache(IModelObjectControl newObject);
	boolean isDirty();
}

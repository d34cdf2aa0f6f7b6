/*
 * Declares the model repository contract. It covers linking to a metamodel repository, creating
 * objects by type and id, and finding one object, a list or a count for a key. It also covers
 * store-wide maintenance and a callback through which a changed object marks the repository dirty
 * with its change id.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.List;

public interface IModelRepository {
	
	// ~ Initialization
	// ----------------------------------------------------------------------------------------------------------

	void setMetamodelRepository(IMetamodelRepository metamodelRepository);

	IMetamodelRepository getMetamodelRepository();

	// ~ General
	// ----------------------------------------------------------------------------------------------------------

	IModelObjectControl createObject(IMetamodelObject type, int objectId);

	// ~ Finders
	// ----------------------------------------------------------------------------------------------------------

	IModelObject getObject(ModelObjectKey keyData);

	/**
	 * The wildcard element type lets callers read elements as IModelObject but not add to the
	 * list.
	 */
	List<? extends IModelObject> getObjects(ModelObjectKey keyData);

	int countObjects(ModelObjectKey keyData);

	// ~ DB maintenance
	// ----------------------------------------------------------------------------------------------------------

	void resetRepository();

	void reloadRepository();

	void reindexRepository();

	void cleanup(boolean force);
	
	void finalCleanup(boolean force);
	
	void cleanDanglingObjects();

	// ~ Callbacks
	// ----------------------------------------------------------------------------------------------------------

	void markDirtyFromObject(IModelObject modelObject, int changeId);

}

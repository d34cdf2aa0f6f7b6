package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.FullTextSearchKey;
import com.lanrira.studio.core.model.IModelObject;

import java.util.List;

/**
 * Keeps a full-text index over model objects. A search returns object ids, not objects, so callers
 * must look the objects up by id themselves.
 */
public interface IModelIndexer {

	/**
	 * Indexes the object.
	 * @param modelObject
	 */
	void createObject(IModelObject modelObject);
	
	/**
	 * @param modelObject
	 */
	void updateObject(IModelObject modelObject);

	/**
	 * Removes the object's index.
	 * @param modelObject
	 */
	void deleteObject(IModelObject modelObject);

	/**
	 * @param type
	 * @param id
	 */
	void deleteObject(MetamodelObjectTypeEnum type, int id);

	/**
	 * Re-indexes the model.
	 */
	void reindex();

	/**
	 * @param keyData
	 * @return
	 */
	List<Integer> search(FullTextSearchKey keyData);

	/**
	 * 
	 */
	void verifyIndex();
	
}

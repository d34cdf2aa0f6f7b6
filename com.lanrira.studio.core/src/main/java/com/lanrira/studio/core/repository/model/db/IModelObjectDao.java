package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.repository.db.IObjectDao;

import java.util.List;

/**
 * Model objects data access.
 *
 */
public interface IModelObjectDao extends IObjectDao {
	
	/**
	 * @param modelObject
	 */
	void createObject(IModelObjectControl modelObject);

	/**
	 * @param modelObject
	 */
	void updateObject(IModelObjectControl modelObject);

	/**
	 * Retrieves the Max Id for the DAO's objects.
	 * @return
	 */
	int getMaxId();

	/**
	 * @param id
	 * @return
	 */
	IModelObjectControl retrieveById(int id);

	/**
	 * A single ModelObject matching the key data
	 * @param keyData
	 * @return
	 */
	IModelObjectControl retrieveOneByKeyData(ModelObjectKey keyData);

	/**
	 * Any number of ModelObjects matching the key data
	 * @param keyData
	 * @return
	 */
	List<? extends IModelObjectControl> retrieveManyByKeyData(ModelObjectKey keyData);

	/**
	 * @param modelObject
	 */
	void delete(IModelObjectControl modelObject);

	/**
	 * Retrieve the ids of the dangling objects of this dao and their type id (preparation for removals)
	 * @return
	 */
	List<? extends IModelObjectControl> retrieveDanglingObjects();

	/**
	 * Returns the count of how many objects will be affected by a query key.
	 * 
	 * @param keyData The query key.
	 * 
	 * @return The objects count.
	 */
	Integer retrieveCountByKeyData(ModelObjectKey keyData);

	/**
	 * Retrieves the objects which may have their size changed.
	 * @return
	 */
	List<? extends IModelObjectControl> retrieveObjectsForAdjustment();
	
	/**
	 * Regenerates all indexing.
	 */
	void reindex();

	/**
	 * Deletes the object by its id.
	 */
	void deleteById(int targetId);
	
}

/*
 * Keeps the in-memory model objects in one list per metamodel object type, held in an array
 * indexed by the type's enum ordinal, so each add, remove, lookup and change notice goes straight
 * to the list for the object's type. A running size counts the objects across all lists. Removal
 * and clear also take objects out of the cache through removeFromCache. Key lookups search one
 * type's list, or every list in turn when the key carries no general type.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ObjectsPile {
	
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Indexed by MetamodelObjectTypeEnum ordinal; each filled slot holds the list for one type and
	 * is set up in the constructor.
	 */
	private ModelObjectsList[] objectLists = null;
	
	/**
	 * Count of objects over all lists; it changes only when a list's add or remove returns true,
	 * and clear resets it to 0.
	 */
	private int size = 0;
	
	/**
	 * 
	 */
	public ObjectsPile() {
		// The array length follows the enum, so any type's ordinal is a valid index; only the
		// three slots below get a list here.
		objectLists = new ModelObjectsList[MetamodelObjectTypeEnum.values().length];
		objectLists[MetamodelObjectTypeEnum.ResourceType.ordinal()] = new DistinctModelObjectsList(MetamodelObjectTypeEnum.ResourceType);
		objectLists[MetamodelObjectTypeEnum.ComponentType.ordinal()] = new DistinctModelObjectsList(MetamodelObjectTypeEnum.ComponentType);
		objectLists[MetamodelObjectTypeEnum.AssociationType.ordinal()] = new AssociationsList(MetamodelObjectTypeEnum.AssociationType);
	}
	
	/**
	 * @param modelObject
	 * @return
	 */
	public synchronized boolean add(IModelObjectControl modelObject) {
		// Runs only when assertions are enabled, and then fails if an active object with the same
		// type and id is already held; an inactive one with that id does not block the add.
		assert verifyObjectAddition(modelObject);
		if (objectLists[modelObject.getMetamodelObjectType().ordinal()].add(modelObject)) {
			size++;
			if (logger.isTraceEnabled()) {
				logger.trace("___ ++ Added to list: " + modelObject);
			}
			return true;
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn("*** Failed to add object to list: " + modelObject);
			}
			return false;
		}
	}

	/**
	 * Verify that the object that I'm trying to add, doesn't exsits in the pile.
	 * @param modelObject
	 * @return
	 */
	private boolean verifyObjectAddition(IModelObjectControl modelObject) {
		boolean result = true;
		// Looks up by type and id, so the very same instance is reported as a repeat add and a
		// different instance with that id as a duplicate.
		IModelObjectControl currentObject = findObjectByTypeId(modelObject.getMetamodelObjectType(), modelObject.getId());
		
		if ((currentObject != null) && (currentObject.isActive())) {
			result = false;
			if (logger.isErrorEnabled()) {
				if (currentObject == modelObject) {
					logger.error("*** ERROR **** Adding an object to the list which already exists: " + modelObject);
				} else {
					logger.error("*** ERROR **** Adding duplicate object to the list:" + 
						"\n\tCurrent Object:" + currentObject + 
						"\n\tNew Object: " + modelObject);
				}
			}
		}
		return result;
	}

	/**
	 * @param modelObject
	 * @return
	 */
	public synchronized boolean remove(IModelObjectControl modelObject) {
		boolean result = false;
		if (objectLists[modelObject.getMetamodelObjectType().ordinal()].remove(modelObject)) {
			size--;
			if (logger.isTraceEnabled()) {
				logger.trace("___ -- Removed from list: " + modelObject);
			}
			result = true;
			// The object leaves the cache only after the list removal succeeded; a failed remove
			// leaves the cache and size untouched.
			modelObject.removeFromCache();
		} else {
			logger.warn("*** Failed to remove object from list: " + modelObject.getId());
		}
		return result;
	}

	/**
	 * @param keyData
	 * @return
	 */
	public synchronized List<IModelObjectControl> findObjects(ModelObjectKey keyData, boolean singleResult) {
		// Keys that cannot compare by code, such as AbstractQueryKey subclasses whose
		// supportsCompareByCode returns false, are not meant for this in-memory search.
		assert keyData.supportsCompareByCode();
		List<IModelObjectControl> results = new ArrayList<IModelObjectControl>();
		MetamodelObjectTypeEnum type = keyData.getGeneralType();
		// With no general type, every list adds its matches to the same results list, and
		// singleResult is handed to each list as it is.
		if (type == null) {
			logger.warn("** Searching with NO TYPE");
			for (ModelObjectsList currList : objectLists) {
				currList.findObjects(keyData, results, singleResult);
			}
		} else {
			objectLists[type.ordinal()].findObjects(keyData, results, singleResult);
		}
		// Callers get null rather than an empty list when nothing matched.
		return (results.isEmpty()) ? null : results;
	}
	
	/**
	 * @param id
	 * @return
	 */
	public synchronized IModelObjectControl findObjectByTypeId(MetamodelObjectTypeEnum type, int id) {
		assert type != null;
		// Ids must be positive, so 0 or a negative id is out of range for this lookup.
		assert id > 0;
		
		return objectLists[type.ordinal()].findById(id);
	}
	
	/**
	 * @return
	 */
	public int size() {
		return size;
	}
	
	/**
	 * 
	 */
	public synchronized void clear() {
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			ModelObjectsList objectsList = objectLists[type.ordinal()];
			// Each object is taken out of the cache before its list is emptied, because after
			// clear the list can no longer hand the objects over.
			objectsList.handleObjects(new IObjectHandler() {
				public void handleObject(IModelObjectControl object) {
					object.removeFromCache();
				}
			});
			objectsList.clear();
		}
		size = 0;
	}

	/**
	 * @return
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ObjectsPile: size=");
		sb.append(size());
		sb.append('}');
		return sb.toString();
	}

	/**
	 * @param objectHandler
	 */
	public void handleObjects(IObjectHandler objectHandler) {
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			ModelObjectsList objectsList = objectLists[type.ordinal()];
			objectsList.handleObjects(objectHandler);
		}
	}


	/**
	 * @param modelObject
	 */
	public void objectChanged(IModelObject modelObject, int changeId) {
		assert modelObject != null;
		objectLists[modelObject.getMetamodelObjectType().ordinal()].objectChanged(modelObject, changeId);
	}

	/**
	 * 
	 */
	public void postFinalCleanup() {
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			ModelObjectsList objectsList = objectLists[type.ordinal()];
			objectsList.postFinalCleanup();
		}
	}

	/**
	 * Used by the model object consumer (visitor) to handle a model object.
	 */
	public static interface IObjectHandler {
		/**
		 * Called once for each object as handleObjects walks the per-type lists in enum order.
		 */
		void handleObject(IModelObjectControl object);
	}
}

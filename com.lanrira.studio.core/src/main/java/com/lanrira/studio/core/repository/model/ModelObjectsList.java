/*
 * Keeps the model objects of one metamodel type, indexed by id, in two maps: one active object per
 * id, plus per-id lists of inactive objects that an add pushed out of the active map. add and
 * remove keep the two maps consistent. findById checks the active map first, then the displaced
 * lists. findObjects scans the active map, and also the displaced lists when the key's state match
 * covers inactive states. It then optionally times the search into per-key statistics and, under
 * assertions, checks the results.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ModelObjectsList {
	final protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Holds at most one object per id; add only lets a new object take an id whose current holder
	 * is inactive.
	 */
	private final ConcurrentMap<Integer, IModelObjectControl> currentObjectsById = new ConcurrentHashMap<Integer, IModelObjectControl>();
	// inactive objects that were replaced in the current map, grouped by id
	@SuppressWarnings("unchecked")
	private final MultiValueMap bumpedObjectsById; 
	/**
	 * Filled only when enableStats is true; postFinalCleanup prints it.
	 */
	private final SearchStats searchStats;
	private static boolean enableStats=false;
	
	/**
	 * Gives each id in the bumped map its own LinkedList, so displaced objects stay in insertion
	 * order; findById relies on that order.
	 */
	protected static class ListFactory implements Factory {
		public Object create() {
			return new LinkedList();
		}
	}
	
	@SuppressWarnings("unchecked")
	protected ModelObjectsList(MetamodelObjectTypeEnum objectsType) {
		Map<Integer, IModelObjectControl> innerMap = new ConcurrentHashMap<Integer, IModelObjectControl>();
		bumpedObjectsById = MultiValueMap.decorate(innerMap, new ListFactory());
		searchStats = new SearchStats(objectsType);
	}
	
	/**
	 * Visits active objects first, then every displaced object.
	 */
	protected void handleObjects(ObjectsPile.IObjectHandler objectHandler) {
		doHandleObjects(currentObjectsById, objectHandler);
		doHandleObjects(bumpedObjectsById, objectHandler);
	}
	
	private void doHandleObjects(Map<?,IModelObjectControl> objectsMap, ObjectsPile.IObjectHandler objectHandler) {
		if (!objectsMap.isEmpty()) {
			for( IModelObjectControl currentObject:objectsMap.values()) {
				// Null values are skipped rather than passed to the handler.
				if (currentObject==null) {
					continue;
				}
				objectHandler.handleObject(currentObject);
			}
		}
	}
	
	protected void clear() {
		currentObjectsById.clear();
		bumpedObjectsById.clear();
	}

	
	/**
	 * Returns true only if modelObject becomes the active entry for its id. Re-adding the same
	 * instance, or adding over an active holder, only logs a warning and returns false. An
	 * inactive holder is moved to the bumped lists and replaced. Example: id 7 held by inactive A;
	 * add(B) puts A under bumped 7 and stores B as current.
	 */
	protected boolean add(IModelObjectControl modelObject) {
		int objectId = modelObject.getId();
		assert objectId>0;
		assert modelObject.isActive();
		IModelObjectControl existingObject = currentObjectsById.get(objectId);
		boolean result = false;
		if (existingObject==null) {
			result = true;
		}
		else {
			// Identity check, not equals: a different instance with the same id falls through to
			// the active-state test.
			if (modelObject==existingObject) {
				logger.warn("Duplicate insertion detected, active object: " + modelObject);
			}
			else {
				if (existingObject.isActive()) {
					logger.warn("Insertion of object with already active id: " + modelObject);
				}
				else {
					addToBumped(existingObject);
					result = true;
				}
			}
		}
		if (result) {
			addActiveObject(modelObject, objectId);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void addToBumped(IModelObjectControl modelObject) {
		Integer objectId = modelObject.getId();
		bumpedObjectsById.put(objectId, modelObject);
	}
	

	
	/**
	 * Matches by instance identity. If modelObject is the current entry, it is dropped from the
	 * active map. Otherwise an inactive instance is looked for in its id's bumped list. An active
	 * instance that is not current is only logged and gives false.
	 */
	protected boolean remove(IModelObjectControl modelObject) {
		Integer objectId = modelObject.getId();
		assert objectId>0;
		IModelObjectControl existingObject = currentObjectsById.get(objectId);
		boolean result = false;
		if (existingObject==modelObject) {
			removeActiveObject(existingObject, objectId);
			result = true;
		}
		else {
			if (modelObject.isActive()) {
				logger.warn("Removing active object not in the pile: " + modelObject);
			}
			else {
				result = removeFromBumpedObjects(modelObject);
			}
		}
		return result;
	}

	protected void addActiveObject(IModelObjectControl object, int objectId) {
		currentObjectsById.put(objectId, object);
	}

	protected void removeActiveObject(IModelObjectControl object, Integer objectId) {
		currentObjectsById.remove(objectId);
	}
	
	
	
	@SuppressWarnings("unchecked")
	private boolean removeFromBumpedObjects(IModelObjectControl modelObject) {	
		boolean result = false;
		Integer objectId = modelObject.getId();
		// MultiValueMap.remove(key, item) removes just this instance from the id's list and
		// returns null if it was not there.
		Object bumpedObject = bumpedObjectsById.remove(objectId, modelObject);
		result = bumpedObject!=null;
		return result;
	}

	/**
	 * Returns the active object if present. Otherwise it returns the first displaced object that
	 * is in the DB, or the last displaced one when none is. Example: list [A not in DB, B in DB,
	 * C] returns B; with none in DB it returns C.
	 */
	@SuppressWarnings({"unchecked" })
	protected IModelObjectControl findById(int id) {
		Integer objectId = id;
		IModelObjectControl result = currentObjectsById.get(objectId);
		
		if (result==null) {
			Collection<IModelObjectControl> bumpedObjects = bumpedObjectsById.getCollection(objectId);
					
			if (bumpedObjects!=null) {
				if (!bumpedObjects.isEmpty()) {
					// keep the first object that is in the DB, otherwise end up with the last one
					for(IModelObjectControl object:bumpedObjects) {
						if ((result==null)||(!result.isInDb())) {
							result = object;
						}
					}
				}
			}
		}
		assert ((result==null)||(result.getId()==id));
		
		
		return result;
	}
	
	
	private class SearchStats {

		private final MetamodelObjectTypeEnum type;
		private final Map<String, Sum> counters = new HashMap<String, Sum>();
		
		
		private class Sum {
			int count = 0;
			long time = 0;
			
			protected void add(long time) {
				count++;
				this.time+=time;
			}

			public String toString() {
				return count+"\t"+time;
			}

		}
		

		
		
		protected SearchStats(MetamodelObjectTypeEnum type) {
			this.type = type;
		}
		
		
		/**
		 * Groups timings by a string built from the key's class and match settings. The first
		 * search of a group creates its Sum.
		 */
		protected void add(ModelObjectKey keyData, boolean singleResult, long time) {
			String keyType = getKey(keyData, singleResult);
			Sum currentValue = counters.get(keyType);
			if (currentValue==null) {
				currentValue = new Sum();
				counters.put(keyType, currentValue);
			}
			currentValue.add(time);
		}
		
		
		private String getKey(ModelObjectKey keyData, boolean singleResult) {
			String result =null;
			// The suffix is S for single-result searches and M otherwise.
			result = keyData.getClass().getSimpleName()+"_"+keyData.getStateMatch()+"_"+keyData.getTypeMatch()+"_"+(singleResult?"S":"M");
			return result;
		}
		
		
		public String toString() {
			String result = null;
			StringBuilder sb = new StringBuilder();
			for(String key:counters.keySet()) {
				sb.append("\n").append(type).append("\t").append(key).append("\t").append(counters.get(key));
			}
			result = sb.toString();
			return result;
		}
		
	}

	/**
	 * Appends matches to the caller's list, so it may already hold entries. Validation runs only
	 * when assertions are enabled, because it is inside an assert.
	 */
	protected final void findObjects(ModelObjectKey keyData, List<IModelObjectControl> results, boolean singleResult) {
		long start = System.nanoTime();
		
		doFindObjects(keyData, results, singleResult);
		if (enableStats) searchStats.add(keyData, singleResult, System.nanoTime()-start);
		assert validateResults(results, keyData, singleResult);
	}
	
	/**
	 * A null list passes. Any removed result, or any result not matching the key, is logged and
	 * makes the check fail, but the loop continues, so every bad entry is reported.
	 */
	protected boolean validateResults(List<IModelObjectControl> results, ModelObjectKey keyData, boolean singleResult) {
		boolean result = true;
		if (results==null) {
			return result;
		}
		for(IModelObjectControl currentResult:results) {
			if (currentResult.getState()==ModelObjectStateEnum.Removed) {
				result = false;
				logger.warn("Returned a result which is removed, key: "+keyData+", result: "+currentResult);
			}
			if (!currentResult.matchesKeyData(keyData)) {
				result = false;
				logger.warn("Returned a result which does not match the key, key: "+keyData+", result: "+currentResult);
			}			
		}
		return result;
	}
	
	
	protected void doFindObjects(ModelObjectKey keyData, List<IModelObjectControl> results, boolean singleResult) {
		doSearchInMap(currentObjectsById, keyData, results);
		// Bumped entries are only ever objects that were inactive when displaced, so they are
		// scanned only if the key can match inactive states.
		if (keyData.getStateMatch().matchesInactiveStates()) {
			doSearchInMap(bumpedObjectsById, keyData, results);
		}
	}

	private void doSearchInMap(Map<?,IModelObjectControl> objectsMap, ModelObjectKey keyData, List<IModelObjectControl> results) {
		if (!objectsMap.isEmpty()) {
			for( IModelObjectControl modelObject:objectsMap.values()) {
				if (modelObject.matchesKeyData(keyData)) {
					results.add(modelObject);
				}
			}
		}
	}
	
	protected void objectChanged(IModelObject modelObject, int changeId) {
	
	}
	
	
	/**
	 * Statistics are written at error level, so they appear even with lower log levels turned off.
	 */
	protected void postFinalCleanup() {
		if (enableStats) logger.error(searchStats);
	}
	

}

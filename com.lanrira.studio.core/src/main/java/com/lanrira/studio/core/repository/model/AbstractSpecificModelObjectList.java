/*
 * Adds a subclass index on top of the base model object list. The final clear and add methods also
 * clear and fill the index. A find asks the subclass to search its index first and falls back to
 * the base full scan when the key cannot use it. When an object reports the subclass's trigger
 * change id, it is added to the index again under its new key. Result validation reruns the full
 * scan and requires both results to hold the same objects.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.map.MultiValueMap;

public abstract class AbstractSpecificModelObjectList extends ModelObjectsList {
	
	private final int changeTrigger;

	protected AbstractSpecificModelObjectList(MetamodelObjectTypeEnum objectsType) {
		super(objectsType);
		
		// This runs before the subclass constructor body, so implementations must return a value
		// without reading their own instance fields; both subclasses here return constants.
		changeTrigger = getChangeTrigger();
	}

	protected abstract int getChangeTrigger();

	@Override
	final protected void clear() {
		super.clear();
		
		clearSpecificCache();
	}

	protected abstract void clearSpecificCache();

	@Override
	final protected void addActiveObject(IModelObjectControl object, int objectId) {
		super.addActiveObject(object, objectId);
		
		addActiveObjectToSpecificMap(object, objectId);
	}

	protected abstract void addActiveObjectToSpecificMap(IModelObjectControl object, int objectId);

	@Override
	final protected void doFindObjects(ModelObjectKey keyData,
			List<IModelObjectControl> results, boolean singleResult) {
		boolean searched = doSpecificSearch(keyData, results, singleResult);
		
		if ( ! searched ) {
			if (logger.isTraceEnabled()) {
				logger.trace("Could not perform specific search, resorting to full scan, key: " + keyData);
			}
			super.doFindObjects(keyData, results, singleResult);
		}
	}

	/**
	 * Searches using the list specific index.
	 * @return false if the key cannot be served by the index, so a full scan is needed
	 */
	protected abstract boolean doSpecificSearch(ModelObjectKey keyData,
			List<IModelObjectControl> results, boolean singleResult);

	protected void findInMapByKey(MultiValueMap map, Object key,
			ModelObjectKey keyData,
			List<IModelObjectControl> results) {
		@SuppressWarnings("unchecked")
		Collection<IModelObjectControl> objects = map.getCollection(key);
		
		if ( objects == null || objects.isEmpty() ) {
			return;
		}
		
		for (IModelObjectControl modelObject : objects) {
			// Objects in the Removed state are skipped even though they may still sit in the
			// index.
			if ( ! (modelObject.getState() != ModelObjectStateEnum.Removed) ) {
				continue;
			}
			
			// The map key only narrows the candidates and the full key match decides. This also
			// drops an object still listed under a key it no longer has, since nothing here
			// removes the earlier entry when objectChanged re-indexes it.
			if ( modelObject.matchesKeyData(keyData) ) {
				results.add(modelObject);
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected boolean validateResults(List<IModelObjectControl> results,
			ModelObjectKey keyData, boolean singleResult) {
		boolean result = super.validateResults(results, keyData, singleResult);

		boolean compared = compareResultsToSuper(keyData, singleResult,
				results);
		result &= compared;

		return result;
	}

	private boolean compareResultsToSuper(ModelObjectKey keyData,
			boolean singleResult, List<IModelObjectControl> myResults) {
		boolean result = false;

		List<IModelObjectControl> superResults = new ArrayList<IModelObjectControl>();
		super.doFindObjects(keyData, superResults, singleResult);

		// Checking containment both ways compares the lists as sets, ignoring order and repeats;
		// for example [a, a, b] and [b, a] count as equal.
		if (myResults.containsAll(superResults)
				&& superResults.containsAll(myResults)) {
			result = true;
		} else {
			logger.warn("Failed to compare to super results, with key: "
					+ keyData);
			logger.warn("\tmyResults: " + myResults);
			logger.warn("\tsuperResults: " + superResults);
		}

		return result;
	}

	@Override
	protected void objectChanged(IModelObject modelObject, int changeId) {
		super.objectChanged(modelObject, changeId);
		
		if ( changeId == changeTrigger ) {
			addActiveObjectToSpecificMap((IModelObjectControl)modelObject, modelObject.getId());
		}
	}

}

/*
 * Indexes associations for lookup: active ones by the id of their to component and of their from
 * component, and deleted ones by type id. A recycle search uses the deleted map. Association keys
 * with a positive to id use the to map; otherwise a positive from id uses the from map. Any other
 * key falls back to the base full scan. The from map stays empty until the first search by from
 * id, which fills it from the to map; after that, each add updates it.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.MultiValueMap;

public class AssociationsList extends AbstractSpecificModelObjectList {
	
	private final MultiValueMap		activeObjectsByToComponent;
	private final MultiValueMap		activeObjectsByFromComponent;
	private final MultiValueMap		deletedObjectsByType;
	
	/**
	 * Reset to false by clearSpecificCache, so after a clear the from map is rebuilt on the next
	 * from search.
	 */
	private boolean					collectByFrom	= false;

	protected AssociationsList(MetamodelObjectTypeEnum objectsType) {
		super(objectsType);
		
		activeObjectsByToComponent = createMultiMap();
		activeObjectsByFromComponent = createMultiMap();
		
		deletedObjectsByType = createMultiMap();
	}

	private MultiValueMap createMultiMap() {
		MultiValueMap result = null;
		Map<Integer,IModelObjectControl> innerMap = new ConcurrentHashMap<Integer, IModelObjectControl>();
		result = MultiValueMap.decorate(innerMap, new ListFactory());
		return result;
	}
	
	@Override
	protected void addActiveObjectToSpecificMap(IModelObjectControl object, int objectId) {
		// association map by to component
		assert object instanceof IAssociation;
		IAssociationControl association = (IAssociationControl)object;
		
		int toComponentId = association.getToComponentId();
		// Ids of 0 or below mean no to component. Such associations are kept under 0, which to
		// searches never use, so that the from index can still be built from this map.
		if (toComponentId > 0) {
			activeObjectsByToComponent.put(toComponentId, object);
		}
		else {
			activeObjectsByToComponent.put(0, object);
		}
		
		// While this is false, the object is only in the to map; startCollectingByFrom picks it up
		// from there later.
		if ( collectByFrom ) {
			addAssociationToFromMap(association);
		}
	}

	private void addAssociationToFromMap(IAssociation association) {
		IComponent fromComponent = association.getFromComponent();
		// Associations with no from component never enter the from map, so a from search through
		// the index cannot find them.
		if (fromComponent != null) {
			activeObjectsByFromComponent.put(fromComponent.getId(), association);
		}
	}

	private void startCollectingByFrom() {
		// Must run once per clear: a second run would add every association to the from map again.
		assert ! collectByFrom;
		
		// add the current objects
		Collection<IModelObjectControl> currentObjects = activeObjectsByToComponent.values();
		for (IModelObjectControl currentObject : currentObjects) {
			assert currentObject instanceof IAssociation;
			addAssociationToFromMap((IAssociation) currentObject);
		}
		
		collectByFrom = true;
	}

	@Override
	protected void clearSpecificCache() {
		activeObjectsByToComponent.clear();
		activeObjectsByFromComponent.clear();
		deletedObjectsByType.clear();
		
		collectByFrom = false;
	}

	@Override
	protected boolean doSpecificSearch(ModelObjectKey keyData,
			List<IModelObjectControl> results, boolean singleResult) {
		boolean result = false;
		
		// Recycle keys are checked before the key class. With no type, the result stays false and
		// the full scan runs instead.
		if ( keyData.getStateMatch() == ModelObjectKey.StateMatch.toRecycle) {
			IMetamodelObject type = keyData.getType();
			if (type != null) {
				findInMapByKey(deletedObjectsByType, type.getId(), keyData, results);
				result = true;
			}
			else {
				logger.warn("Found recycle key with no type, not supposed to happen, keyData: " + keyData);
			}
		}
		else if ( keyData instanceof AssociationKey ) {
			AssociationKey associationKey = (AssociationKey)keyData;
			
			// A missing component key gives id 0, which counts as absent. For a key with to id 7
			// and from id 3, only the to map is searched under 7, and the from id is left to
			// matchesKeyData.
			int toId = getComponentKeyId(associationKey.getToComponentKey());
			if (toId > 0) {
				// search objects by toId
				findInMapByKey(activeObjectsByToComponent, toId, keyData, results);
				result = true;
			}
			else {
				int fromId = getComponentKeyId(associationKey.getFromComponentKey());
				if (fromId > 0) {
					// search objects by fromId
					if ( ! collectByFrom ) {
						// first time we search by from, start collecting from objects
						startCollectingByFrom();
					}
					
					assert collectByFrom;
					
					findInMapByKey(activeObjectsByFromComponent, fromId, keyData, results);
					result = true;
				}
			}
		}
		
		return result;
	}

	private int getComponentKeyId(ComponentKey componentKey) {
		int result = 0;
		
		if (componentKey != null) {
			result = componentKey.getId();
		}
		
		return result;
	}

	@Override
	protected int getChangeTrigger() {
		return IAssociation.CHANGED_FROM_TO;
	}

	@Override
	protected void objectChanged(IModelObject modelObject, int changeId) {
		super.objectChanged(modelObject, changeId);
		
		// The object goes into the deleted map here; its to and from entries stay, and
		// findInMapByKey's state and key checks decide if it is returned.
		if ( changeId == IModelObject.CHANGED_DELETED ) {
			addToDeletedMap(modelObject);
		}
	}

	private void addToDeletedMap(IModelObject modelObject) {
		IMetamodelObject type = modelObject.getType();
		if (type == null) {
			logger.warn("Deleted object with no type, cannot map, object: " + modelObject);
		}
		else {
			assert ! modelObject.isActive();
			// Keyed by type id, so a recycle search for a type sees every deleted association of
			// that type.
			deletedObjectsByType.put(type.getId(), modelObject);
		}
	}

}

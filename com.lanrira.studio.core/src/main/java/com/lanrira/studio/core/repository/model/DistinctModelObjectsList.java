/*
 * Indexes distinct model objects by lower-cased full name, so a key with a full name is looked up
 * directly. A key without one falls back to the base full scan. Objects are indexed again when
 * their name or path changes.
 */
package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.DistinctModelObjectKey;
import com.lanrira.studio.core.model.IDistinctModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.MultiValueMap;

public class DistinctModelObjectsList extends AbstractSpecificModelObjectList {
	
	private final MultiValueMap activeObjectsByFullName;

	public DistinctModelObjectsList(MetamodelObjectTypeEnum objectsType) {
		super(objectsType);
		
		Map<String,IModelObjectControl> innerMap = new ConcurrentHashMap<String, IModelObjectControl>();
		activeObjectsByFullName = MultiValueMap.decorate(innerMap, new ListFactory());
	}

	@Override
	protected void addActiveObjectToSpecificMap(IModelObjectControl object, int objectId) {
		assert object instanceof IDistinctModelObject;
		
		IDistinctModelObject distinctModelObject = (IDistinctModelObject)object;
		// Objects without a full name are not indexed and can only be found by the full scan.
		if (distinctModelObject.hasFullName()) {
			String fullName = distinctModelObject.getFullName().toLowerCase();
			activeObjectsByFullName.put(fullName, object);
		}
	}

	@Override
	protected void clearSpecificCache() {
		activeObjectsByFullName.clear();
	}

	@Override
	protected boolean doSpecificSearch(ModelObjectKey keyData, List<IModelObjectControl> results, boolean singleResult) {
		boolean result = false;
		
		if ( keyData instanceof DistinctModelObjectKey) {
			DistinctModelObjectKey distinctModelObjectKey = (DistinctModelObjectKey)keyData;
			if ( distinctModelObjectKey.hasFullName() ) {
				// Both the stored names and the searched name are lower-cased, so a key for
				// Pkg.Item reaches an object named pkg.item in the index. matchesKeyData still
				// makes the final decision.
				String lowerFullName = distinctModelObjectKey.getFullName().toLowerCase(); 
				findInMapByKey(activeObjectsByFullName, lowerFullName, keyData, results);
				result = true;
			}
		}
		
		return result;
	}

	@Override
	protected int getChangeTrigger() {
		return IDistinctModelObject.CHANGED_NAME_PATH;
	}
}

/*
 * Routes metamodel writes to the DAO registered for each object type. The DAO is looked up through
 * the injected type registry. Loading is bracketed by switching the integrity-check flag of the
 * resource-type DAO off and back on.
 */
package com.lanrira.studio.core.repository.metamodel.db;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;

public class MetamodelDataAccessLayer {

	private MetamodelObjectTypes objectTypes = null;

	/**
	 * Must be called before any other method, since each one dereferences objectTypes.
	 */
	public void setObjectTypes(MetamodelObjectTypes objectTypes) {
		this.objectTypes = objectTypes;
	}

	/**
	 * Only the ResourceType DAO is affected; finishMetamodelInitialization turns its check back
	 * on.
	 */
	public void startMetamodelInitialization() {
		objectTypes.getTypeInfo(MetamodelObjectTypeEnum.ResourceType)
				.getMetamodelObjectDao().setIntegrityCheck(false);
	}

	public void finishMetamodelInitialization() {
		objectTypes.getTypeInfo(MetamodelObjectTypeEnum.ResourceType)
				.getMetamodelObjectDao().setIntegrityCheck(true);
	}

	/**
	 * Clears the rows of every registered type, one DAO at a time.
	 */
	public void resetDbMetamodel() {
		for (MetamodelObjectTypeInfo typeInfo : objectTypes.getTypes()) {
			typeInfo.getMetamodelObjectDao().deleteAllObjects();
		}
	}

	public void writeMetamodelObject(IMetamodelObject object) {
		objectTypes.getTypeInfo(object.getObjectType())
				.getMetamodelObjectDao().createObject(object);
	}

	public void updateMetamodelObject(IMetamodelObject object) {
		objectTypes.getTypeInfo(object.getObjectType())
				.getMetamodelObjectDao().updateObject(object);
	}
}

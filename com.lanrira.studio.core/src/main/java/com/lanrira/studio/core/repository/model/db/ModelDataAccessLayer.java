/*
 * Finds the data access object for a model object, a metamodel type or a general object type,
 * always through the type information held in the injected MetamodelObjectTypes. setObjectTypes
 * has to be called before any other method. initDaos then tells each DAO which general type it
 * serves.
 */
package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelDataAccessLayer {

	private MetamodelObjectTypes objectTypes = null;

	/**
	 * @param objectTypes the object types to set
	 */
	public void setObjectTypes(MetamodelObjectTypes objectTypes) {
		this.objectTypes = objectTypes;
	}


	/**
	 * Tells each type's DAO which general type it serves.
	 */
	public void initDaos() {
		for (MetamodelObjectTypeInfo typeInfo : objectTypes.getTypes()) {
			// The cast requires each registered DAO to also implement IModelObjectDaoInit;
			// otherwise a ClassCastException is thrown.
			IModelObjectDaoInit dao = (IModelObjectDaoInit)typeInfo.getModelObjectDao();
			dao.setGeneralType(typeInfo.getObjectType());
		}
	}
	
	/**
	 * @param modelObject
	 * @return
	 */
	public IModelObjectDao getDao(IModelObjectControl modelObject) {
		// Narrows to the general enum type and ends in the lookup by MetamodelObjectTypeEnum.
		return getDao(modelObject.getMetamodelObjectType());
	}
	
	/**
	 * @param type
	 * @return
	 */
	public IModelObjectDao getDao(IMetamodelObject type) {
		return getDao(type.getObjectType());
	}

	/**
	 * @param generalType
	 * @return
	 */
	public IModelObjectDao getDao(MetamodelObjectTypeEnum generalType) {
		// One DAO per general type, taken from that type's info as it is.
		return objectTypes.getTypeInfo(generalType).getModelObjectDao();
	}

	/**
	 * @return
	 */
	public List<IModelObjectDao> getAllDaos() {
		Collection<MetamodelObjectTypeInfo> typeInfos = objectTypes.getTypes();
		// Sized to the number of type infos, with one entry per type info in the order getTypes
		// returns them.
		List<IModelObjectDao> result = new ArrayList<IModelObjectDao>(typeInfos.size());
		for (MetamodelObjectTypeInfo typeInfo : typeInfos) {
			result.add(typeInfo.getModelObjectDao());
		}
		return result;
	}
}

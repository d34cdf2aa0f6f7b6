/*
 * Groups several model object keys of one general type into a single key. The general type is
 * fixed by the constructor. The setters for id, general type, type and type match throw
 * UnsupportedOperationException, and comparison by code is always refused.
 */
package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class CompoundModelObjectKey extends ModelObjectKey {
	protected List<ModelObjectKey> keys = new ArrayList<ModelObjectKey>();

	public CompoundModelObjectKey(MetamodelObjectTypeEnum generalType) {
		super(generalType);
	}

	@Override
	public void setId(int id) {
		throw new UnsupportedOperationException("CompoundModelObjectKey does not support id");
	}

	@Override
	public void setGeneralType(MetamodelObjectTypeEnum generalType) {
		throw new UnsupportedOperationException("CompoundModelObjectKey generalType can only be set by the constructor");
	}

	@Override
	public void setType(IMetamodelObject type) {
		throw new UnsupportedOperationException("CompoundModelObjectKey does not support type");
	}

	@Override
	public void setTypeMatch(TypeMatch TypeMatch)
	{
		throw new UnsupportedOperationException("CompoundModelObjectKey does not support TypeMatch");
	}

	@Override
	public boolean supportsCompareByCode() {
	    return false;
	}

	public void addKey(ModelObjectKey aKey) {
		// Keys of a different general type are rejected with an exception. A null key fails when
		// its general type is read.
		if (!getGeneralType().equals(aKey.getGeneralType())) {
			throw new UnsupportedOperationException("CompoundModelObjectKey - added keys must match the main key general type");
		}
		keys.add(aKey);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it bypass the type check in
	 * addKey.
	 */
	public List<ModelObjectKey> getKeys() {
		return keys;
	}

}

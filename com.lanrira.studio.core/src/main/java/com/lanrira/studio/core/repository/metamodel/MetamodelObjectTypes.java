/*
 * Maps each metamodel object type to its MetamodelObjectTypeInfo, with lookup either by enum value
 * or by the enum constant's name.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetamodelObjectTypes {
	private Map<MetamodelObjectTypeEnum, MetamodelObjectTypeInfo> typesMap = null;

	/**
	 * When a map was injected, this writes each key into its info so that every info knows its own
	 * type; otherwise it starts an empty map. The other methods need setTypesMap or reset first,
	 * or they hit a null map.
	 */
	public void reset() {
		if(this.typesMap != null) {
			for(MetamodelObjectTypeEnum type : this.typesMap.keySet()) {
				MetamodelObjectTypeInfo typeInfo = this.typesMap.get(type);
				typeInfo.setObjectType(type);
			}	
		}
		else {
			this.typesMap = new HashMap<MetamodelObjectTypeEnum, MetamodelObjectTypeInfo>();
		}
	}
	
	public void setTypesMap(Map<MetamodelObjectTypeEnum, MetamodelObjectTypeInfo> types) {
		this.typesMap = types;
	}
	
	public Set<MetamodelObjectTypeEnum> getTypesNames() {
		return this.typesMap.keySet();
	}
	
	public Collection<MetamodelObjectTypeInfo> getTypes() {
		return this.typesMap.values();
	}
	
	/**
	 * Compares typeName with the exact, case-sensitive constant name by checking every key, and
	 * returns null when none matches.
	 */
	public MetamodelObjectTypeInfo getTypeInfo(String typeName) {
		for(MetamodelObjectTypeEnum type : this.typesMap.keySet()) {
			if(type.name().equals(typeName)) {
				return this.typesMap.get(type);
			}
		}
		return null;
	}
	
	public MetamodelObjectTypeInfo getTypeInfo(MetamodelObjectTypeEnum type) {
		return this.typesMap.get(type);
	}
	
	
	public String toString() {
		String result = "";
		result = new StringBuilder().append("[MetamodelObjectTypes: ")
									.append(super.toString())
									.append(", typesMap: ").append(this.typesMap)
									.append("]").toString();
		return result;
	}

}

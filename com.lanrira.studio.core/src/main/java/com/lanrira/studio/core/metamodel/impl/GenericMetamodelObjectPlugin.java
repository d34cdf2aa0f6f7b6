/*
 * Holds a metamodel plugin's type, scope and target as plain mutable properties with no
 * validation; all three start null until set.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IPluginSupport;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginScopeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;

public class GenericMetamodelObjectPlugin implements IMetamodelObjectPlugin {
	
private MetamodelObjectPluginTypeEnum objectPluginType = null;
private MetamodelObjectPluginScopeEnum pluginScope = null;
private IPluginSupport pluginTarget = null;

public MetamodelObjectPluginTypeEnum getPluginType() {
	return objectPluginType;
}

public void setPluginType(MetamodelObjectPluginTypeEnum objectPluginType) {
	this.objectPluginType = objectPluginType;
}

public MetamodelObjectPluginScopeEnum getPluginScope() {
	return pluginScope;
}

public void setPluginScope(MetamodelObjectPluginScopeEnum pluginScope) {
	this.pluginScope = pluginScope;
}

public IPluginSupport getPluginTarget() {
	return pluginTarget;
}

public void setPluginTarget(IPluginSupport pluginTarget) {
	this.pluginTarget = pluginTarget;
}

@Override
public String toString() {
	// Combines Object.toString of this instance, which gives the class name and hash code, with
	// the plugin type; scope and target are not shown.
	String result = "";
	result = "[GenericMetamodelObjectPlugin: "+super.toString()+
			", objectPluginType: " + objectPluginType + "]";
	return result;
}

}

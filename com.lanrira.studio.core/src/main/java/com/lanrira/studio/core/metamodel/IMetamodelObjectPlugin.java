package com.lanrira.studio.core.metamodel;

/**
 * Makes some intuitive functionality available on metamodel objects.
 */
public interface IMetamodelObjectPlugin {

	MetamodelObjectPluginTypeEnum getPluginType();

	void setPluginType(MetamodelObjectPluginTypeEnum pluginType);

	MetamodelObjectPluginScopeEnum getPluginScope();

	/**
	 * The object this plugin is attached to, through IPluginSupport.
	 */
	IPluginSupport getPluginTarget();
}

/*
 * Declares the factory that the metamodel code asks for new metamodel objects, new object plugins,
 * and readers for plugin elements. Each is chosen by object type, and plugins and readers also by
 * plugin type.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.xml.IMetamodelObjectPluginReader;

public interface IMetamodelBeansFactory {
	public IMetamodelObjectControl createObject(MetamodelObjectTypeEnum objectType, String name);
	public IMetamodelObjectPlugin createObjectPlugin(MetamodelObjectTypeEnum objectType, MetamodelObjectPluginTypeEnum pluginType, final String piuginTypeName);
	public IMetamodelObjectPluginReader getObjectPluginReader(MetamodelObjectTypeEnum objectTypeName, MetamodelObjectPluginTypeEnum pluginType, String pluginElementName);
}

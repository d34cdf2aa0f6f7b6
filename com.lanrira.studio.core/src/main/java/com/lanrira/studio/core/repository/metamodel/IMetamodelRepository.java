/*
 * Declares read access to registered metamodel objects by type, by name or by numeric id, and to
 * the general plugins of a plugin type. It also holds the folder name and file suffixes used to
 * find metamodel files on disk.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

import java.util.Collection;
import java.util.List;

public interface IMetamodelRepository {
	public static final String METAMODELS_PATH = "metamodel";
	/**
	 * MetamodelInitializer matches this suffix and the beans suffix against lower-cased file
	 * names, so any file ending in either one is collected.
	 */
	public static final String METAMODEL_FILE_EXTENSION = "metamodel.xml";
	public static final String METAMODEL_BEANS_FILE_EXTENSION = "beans.xml";
	public static final String CORE_METAMODEL_FILE_PREFIX = "core";
	
	public abstract Collection<? extends IMetamodelObject> getObjects(MetamodelObjectTypeEnum objectType);
	public abstract IMetamodelObject getGenericObject(MetamodelObjectTypeEnum objectType);
	public abstract IMetamodelObject getObject(MetamodelObjectTypeEnum objectType, String name);
	public abstract IMetamodelObject getObject(MetamodelObjectTypeEnum objectType, int objectId);
	public abstract List<? extends IMetamodelObjectPlugin> getGeneralPlugins(MetamodelObjectPluginTypeEnum pluginType);
}

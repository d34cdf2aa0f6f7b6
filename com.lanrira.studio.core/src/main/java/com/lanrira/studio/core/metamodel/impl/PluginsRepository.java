/*
 * Stores metamodel object plugins grouped by plugin type, with each group held in its own
 * UniqueList that is created on first use. Nothing is allocated until the first plugin arrives.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.utils.UniqueList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginsRepository implements Serializable {
	private static final long serialVersionUID = -3694957753471914803L;
	
	private Map<MetamodelObjectPluginTypeEnum, List<IMetamodelObjectPlugin>> plugins = null;
	
	public PluginsRepository() {
	}

	public void addPlugin(IMetamodelObjectPlugin plugin) {
		if (plugins == null) {
			// Sized to the number of plugin types, since the map has at most one entry per type.
			plugins = 
				new HashMap<MetamodelObjectPluginTypeEnum, List<IMetamodelObjectPlugin>>
                    (MetamodelObjectPluginTypeEnum.values().length);
		}
		List<IMetamodelObjectPlugin> pluginsOfType = 
			plugins.get(plugin.getPluginType());
		if (pluginsOfType == null) {
			pluginsOfType = new UniqueList<IMetamodelObjectPlugin>();
			plugins.put(plugin.getPluginType(), pluginsOfType);
		}
		pluginsOfType.add(plugin);
	}
	
	public List<? extends IMetamodelObjectPlugin> getPluginsOfType(
            MetamodelObjectPluginTypeEnum type) 
	{
		// Returns null rather than an empty list, both before any plugin is added and for a type
		// with no plugins, so callers must test for null.
		if (plugins == null) {
			return null;
		}
		return plugins.get(type);
	}

	@Override
	public String toString() {
		String result = "";
		
		result = "[PluginsRepository: " + super.toString() + 
			", plugins: " + plugins + "]";
		
		return result;
	}
}

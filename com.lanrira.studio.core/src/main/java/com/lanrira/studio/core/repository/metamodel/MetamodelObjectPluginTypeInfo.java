/*
 * Describes one plugin type: its enum value, the element name used for it, and a plugin interface
 * loaded by class name.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;

public class MetamodelObjectPluginTypeInfo {
	private MetamodelObjectPluginTypeEnum pluginType = null;
	private String elementName = null;
	private Class<? extends IMetamodelObjectPlugin> pluginInterface = null;
	
	public MetamodelObjectPluginTypeEnum getPluginType() {
		return pluginType;
	}

	public void setPluginType(MetamodelObjectPluginTypeEnum pluginType) {
		this.pluginType = pluginType;
	}
		
	public String getElementName() {
		return elementName;
	}
	
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	
	@SuppressWarnings("unchecked")
	public Class<? extends IMetamodelObjectPlugin> getPluginInterface() {
		return pluginInterface;
	}
	/**
	 * Loads the interface with Class.forName. If the class cannot be found, the error is printed
	 * and the field keeps its earlier value, null by default, so getPluginInterface can return
	 * null.
	 */
	public void setPluginInterfaceName(String pluginInterfaceName) {
		try {
			this.pluginInterface = (Class<? extends IMetamodelObjectPlugin>) Class.forName(pluginInterfaceName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows the element name and interface but not the plugin type.
	 */
	public String toString() {
		String result = "";
		result = new StringBuilder().append("[MetamodelObjectPluginTypeInfo: ")
									.append(super.toString())
									.append(", elementName: ").append(this.elementName)
									.append(", pluginInterface: ").append(this.pluginInterface)
									.append("]").toString();		
		return result;
	}
}

/*
 * Holds the setup for one metamodel object type: its enum value and element name, and its base and
 * control interfaces resolved from class names. It also keeps the reader that parses it, the DAOs
 * for its metamodel and model data, and its plugin types. Values arrive through setters, and
 * getPluginTypeInfo searches the plugin list for one type. MetamodelObjectTypes maps each enum
 * value to one such instance and writes the enum value back in reset.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.db.IMetamodelObjectDao;
import com.lanrira.studio.core.repository.metamodel.xml.IMetamodelObjectReader;
import com.lanrira.studio.core.repository.model.db.IModelObjectDao;

import java.util.List;

public class MetamodelObjectTypeInfo {
	private MetamodelObjectTypeEnum objectType = null;
	private String elementName = null;
	private Class<? extends IMetamodelObject> baseInterface = null;
	private Class<? extends IMetamodelObjectControl> controlInterface = null;
	private IMetamodelObjectReader objectReader = null;
	private IMetamodelObjectDao metamodelObjectDao = null;
	private IModelObjectDao modelObjectDao = null;


	/**
	 * Stays null until setPluginTypes is called, and getPluginTypeInfo needs it set.
	 */
	private List<MetamodelObjectPluginTypeInfo> pluginTypes = null;

	public MetamodelObjectTypeEnum getObjectType() {
		return objectType;
	}
	public void setObjectType(MetamodelObjectTypeEnum objectType) {
		this.objectType = objectType;
	}
	public void setElementName(String name) {
		this.elementName = name;
	}
	/**
	 * Class.forName loads the named class. If it is not found, the stack trace is printed and
	 * baseInterface keeps its previous value, null by default.
	 */
	public void setBaseInterfaceName(String className) {
		try {
			this.baseInterface = (Class<? extends IMetamodelObject>)Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Follows the same loading rule as setBaseInterfaceName, but for controlInterface.
	 */
	public void setControlInterfaceName(String className) {
		try {
			this.controlInterface = (Class<? extends IMetamodelObjectControl>)Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	public String getElementName() {
		return elementName;
	}
	public Class<? extends IMetamodelObject> getBaseInterface() {
		return baseInterface;
	}
	public Class<? extends IMetamodelObjectControl> getControlInterface() {
		return controlInterface;
	}

	public IMetamodelObjectReader getObjectReader() {
		return objectReader;
	}
	public void setObjectReader(IMetamodelObjectReader objectReader) {
		this.objectReader = objectReader;
	}

	public List<MetamodelObjectPluginTypeInfo> getPluginTypes() {
		return pluginTypes;
	}
	public void setPluginTypes(List<MetamodelObjectPluginTypeInfo> pluginTypes) {
		this.pluginTypes = pluginTypes;
	}
	/**
	 * Searches the list in order and returns the first entry whose plugin type equals the
	 * argument, or null when none does. A null list, or an entry with no plugin type checked
	 * before a match, throws NullPointerException.
	 */
	public MetamodelObjectPluginTypeInfo getPluginTypeInfo(MetamodelObjectPluginTypeEnum pluginType) {
		for (MetamodelObjectPluginTypeInfo pluginTypeInfo : pluginTypes) {
			if(pluginTypeInfo.getPluginType().equals(pluginType)) {
				return pluginTypeInfo;
			}
		}
		return null;
	}
	
	public IMetamodelObjectDao getMetamodelObjectDao() {
		return metamodelObjectDao;
	}
	public void setMetamodelObjectDao(IMetamodelObjectDao metamodelObjectDao) {
		this.metamodelObjectDao = metamodelObjectDao;
	}
	
	public IModelObjectDao getModelObjectDao() {
		return modelObjectDao;
	}
	public void setModelObjectDao(IModelObjectDao modelObjectDao) {
		this.modelObjectDao = modelObjectDao;
	}
	
	/**
	 * Shows neither the object type nor the two DAOs.
	 */
	public String toString() {
		String result = "";
		result = new StringBuilder().append("[MetamodelObjectTypeInfo: ")
									.append(super.toString())
									.append(", elementName: ").append(this.elementName)
									.append(", baseInterface: ").append(this.baseInterface)
									.append(", controlInterface: ").append(this.controlInterface)
									.append(", objectReader: ").append(this.objectReader)
									.append(", pluginTypes: ").append(this.pluginTypes)
									.append("]").toString();
		return result;
	}

}

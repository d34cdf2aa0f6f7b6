/*
 * Reads the plugins of a metamodel object from its XML element. readObjectPlugins fills the given
 * list, or a new one when it is null, by running createMainPlugins and then
 * createAdditionalPlugins; each step returns the list the next one works on. createMainPlugins
 * looks up a plugin bean through the beans factory, which must be set first, and calls the
 * completePluginCreation hook before adding it. Subclasses fill the hook or append further
 * plugins.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectPluginTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.List;

import org.w3c.dom.Element;

public class GenericMetamodelObjectPluginReader implements IMetamodelObjectPluginReader{


	IMetamodelBeansFactory beansFactory = null;
	IMetamodelRepository metamodelRepository = null;
	
	@Override
	public void setBeansFactory(IMetamodelBeansFactory beansFactory) {
		this.beansFactory = beansFactory;
	}
	
	@Override
	public void setMetamodelRepository(
			IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}
	
	protected IMetamodelRepository getMetamodelRepository(){
		return metamodelRepository;
	}
	
	@Override
	public List<IMetamodelObjectPlugin> readObjectPlugins(
			Element element,
			IMetamodelObject baseObject, 
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo, 
			List<IMetamodelObjectPlugin> currentPlugins) {
		List<IMetamodelObjectPlugin> result = (currentPlugins == null) ? new UniqueList<IMetamodelObjectPlugin>() : currentPlugins;
		
		result = createMainPlugins(element, baseObject, pluginTypeInfo,
				typeInfo, result);
		
		result = createAdditionalPlugins(element, baseObject, pluginTypeInfo,
				typeInfo, result);
		
		return result;
		
	}

	protected List<IMetamodelObjectPlugin> createMainPlugins(
			Element element,
			IMetamodelObject baseObject, 
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo,
			List<IMetamodelObjectPlugin> result) {
		
		// Get plugin name 
		String using = element.getAttribute(IMetamodelObjectReader.USING_ATTR);
		// A missing using attribute reads as an empty string and selects the #default plugin name.
		if (	using == null || using.length() == 0){
			using = IMetamodelObjectReader.DEFAULT_PLUGIN;
		}
		
		// Create plugin instance if it is detectable
		IMetamodelObjectPlugin newPlugin = beansFactory.createObjectPlugin(typeInfo.getObjectType(), pluginTypeInfo.getPluginType(), using);
		// A null from the factory means no loaded context has a bean under the derived name, and
		// then nothing is added.
		if (newPlugin != null){
			newPlugin.setPluginType(pluginTypeInfo.getPluginType());
			// The plugin type is set before the hook runs, so completePluginCreation sees a plugin
			// whose type is already in place.
			completePluginCreation(newPlugin, element, baseObject);
			result.add(newPlugin);
		}
		return result;
	}

	
	/**
	 * Empty here; FileDetectorPluginReader overrides it to add file detection rules.
	 */
	protected void completePluginCreation(IMetamodelObjectPlugin newPlugin,
			Element element, IMetamodelObject baseObject) {

		
	}


	/**
	 * Returns the list unchanged; subclasses may append plugins after the main one.
	 */
	protected List<IMetamodelObjectPlugin> createAdditionalPlugins(
			Element element, IMetamodelObject baseObject, 
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo,
			List<IMetamodelObjectPlugin> result) {
		return result;
	}


}

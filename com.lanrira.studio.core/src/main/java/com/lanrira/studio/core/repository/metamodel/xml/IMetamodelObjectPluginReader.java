/*
 * Contract for beans that read the plugins of a metamodel object from XML.
 * GenericMetamodelObjectPluginReader implements it, and MetamodelSpringBeansFactory looks such
 * readers up by a bean name ending in /reader.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectPluginTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;

import java.util.List;

import org.w3c.dom.Element;

public interface IMetamodelObjectPluginReader {

	public void setBeansFactory(IMetamodelBeansFactory beansFactory);
	public void setMetamodelRepository(IMetamodelRepository metamodelRepository);
	/**
	 * Returns the list with any new plugins added; the generic implementation replaces a null
	 * current list with a new one.
	 */
	public List<IMetamodelObjectPlugin> readObjectPlugins(
			Element element, IMetamodelObject baseObject, 
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo,
			List<IMetamodelObjectPlugin> currentPlugins);
	
}

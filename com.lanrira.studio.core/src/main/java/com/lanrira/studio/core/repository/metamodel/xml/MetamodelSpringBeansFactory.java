/*
 * Looks up metamodel objects, plugins and plugin readers as beans in bundle-backed contexts,
 * deriving each bean name from the type info in objectTypes. loadBeans refreshes a context and
 * appends it, lookups search the contexts in load order and return the first match, and close
 * destroys them all. setObjectTypes must be called before any create or get method. Results are
 * cast to the requested interface, so a bean of another type raises ClassCastException.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelGenericBeansRepository;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;
import com.lanrira.studio.core.system.LanriraCustomBundleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

/**
 * Creates metamodel objects, plugins and plugin readers from the loaded bean contexts
 */
public class MetamodelSpringBeansFactory implements IMetamodelBeansFactory, IMetamodelGenericBeansRepository{

	public static final char TYPE_NAME_SEPARATOR = ':';
	public static final char PATH_SEPARATOR = '/';
	public static final String PLUGIN_READER = "reader";
	private MetamodelObjectTypes objectTypes = null;

	
	private final List<LanriraCustomBundleContext> loadedContexts = new ArrayList<LanriraCustomBundleContext>(); 
	
	public void loadBeans(File beansFile, Bundle bundle) {

		// The assert only runs when assertions are enabled. The bundle must be non-null, since its
		// context is read on the next line.
		assert beansFile != null;
		
		// Prepare context
		LanriraCustomBundleContext loadedBeans = new LanriraCustomBundleContext(beansFile, bundle.getBundleContext());
		
		// The context is refreshed before it is added, so lookups only ever see contexts whose
		// refresh returned.
		loadedBeans.refresh();
		
		
		loadedContexts.add(loadedBeans);
	
	}
	
	public void close() {
		for (LanriraCustomBundleContext context : loadedContexts){
			context.destroy();
		}
		// Clearing the list after destroying the contexts keeps later lookups from reaching
		// destroyed contexts.
		loadedContexts.clear();
	}
	
	/**
	 * @param objectTypes the objectTypes to set
	 */
	public void setObjectTypes(MetamodelObjectTypes objectTypes) {
		this.objectTypes = objectTypes;
	}

	/**
	 * When several contexts define the same name, the context loaded first wins; null means no
	 * context has the bean.
	 */
	public Object getBean(String beanName) {
		
		for (LanriraCustomBundleContext context : loadedContexts){
			if (context.containsBean(beanName)){
				return context.getBean(beanName);
			}
		}
		return null;
	}
	
	public boolean hasBean(String beanName) {
		
		for (LanriraCustomBundleContext context : loadedContexts){
			if (context.containsBean(beanName)){
				return true;
			}
		}
		return false;
	}
	
	public IMetamodelObjectControl createObject(MetamodelObjectTypeEnum type, String objectName) {
	
		MetamodelObjectTypeInfo typeInfo = objectTypes.getTypeInfo(type);
		String beanName = getBeanName(typeInfo, objectName);
		IMetamodelObjectControl result = (IMetamodelObjectControl)getBean(beanName);
		
		return result;
	}

	/**
	 * Generate bean name
	 */
	protected String getBeanName(MetamodelObjectTypeInfo typeInfo,
			String objectName) {
		// Object bean names take the form element:objectName, for example resource:myType for
		// element name resource. String.valueOf turns a null element name into the text null.
		return new StringBuilder(String.valueOf(typeInfo.getElementName())).append(TYPE_NAME_SEPARATOR).append(objectName).toString();
	}
	
	public IMetamodelObjectPlugin createObjectPlugin(MetamodelObjectTypeEnum type,
			MetamodelObjectPluginTypeEnum pluginType, String pluginName) {
		
		MetamodelObjectTypeInfo typeInfo = objectTypes.getTypeInfo(type);
		String pluginBeanName = getPluginBeanName(typeInfo, pluginType, pluginName);
		IMetamodelObjectPlugin result = (IMetamodelObjectPlugin)getBean(pluginBeanName);
		
		return result;
	}
	
	public IMetamodelObjectPluginReader getObjectPluginReader(MetamodelObjectTypeEnum type,
			MetamodelObjectPluginTypeEnum pluginType, String pluginName) {
		
		MetamodelObjectTypeInfo typeInfo = objectTypes.getTypeInfo(type);
		String pluginReaderBeanName = getPluginReaderBeanName(typeInfo, pluginType, pluginName);
		IMetamodelObjectPluginReader result = (IMetamodelObjectPluginReader)getBean(pluginReaderBeanName);
		
		return result;
	}
	

	
	/**
	 * Generate bean name for plugin
	 */
	protected String getPluginBeanName(MetamodelObjectTypeInfo typeInfo, MetamodelObjectPluginTypeEnum pluginType, String pluginName) {
		// For element name resource, plugin element detector and plugin name #default, this gives
		// resource/detector/#default.
		return new StringBuilder(String.valueOf(typeInfo.getElementName())).append(PATH_SEPARATOR).append(typeInfo.getPluginTypeInfo(pluginType).getElementName()).append(PATH_SEPARATOR).append(pluginName).toString();
	}
	
	/**
	 * Generate plugin reader bean name
	 */
	protected String getPluginReaderBeanName(MetamodelObjectTypeInfo typeInfo, MetamodelObjectPluginTypeEnum pluginType, String pluginName) {
		// Appends /reader to the plugin bean name, giving resource/detector/#default/reader in the
		// same example.
		return new StringBuilder(getPluginBeanName(typeInfo, pluginType, pluginName)).append(PATH_SEPARATOR).append(PLUGIN_READER).toString();
	}


}

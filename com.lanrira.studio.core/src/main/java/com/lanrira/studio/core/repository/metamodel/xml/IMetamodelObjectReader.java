/*
 * Contract and shared XML names for readers that turn one metamodel object element into an object.
 * MetamodelXmlDocumentProcessor sets the beans factory and registrar on each type's reader before
 * reading. It skips elements with an empty name attribute or that the registrar refuses, and
 * registers every non-null object that readObject returns.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;

import org.w3c.dom.Element;

/**
 * This plugin is a bean that reads in the metamodel object 
 * from the xml file an registers it with the system
 */
public interface IMetamodelObjectReader {

	
	public static final String DESCRIPTION_ELM = "description";
	public static final String CUSTOM_PROP_ELM = "custom-property";

	// Object name
	public static final String GENERIC_OBJECT = "#generic";
	/**
	 * Plugin name used by GenericMetamodelObjectPluginReader when an element has no using
	 * attribute.
	 */
	public static final String DEFAULT_PLUGIN = "#default";
	
	// Regular attributes
	public static final String NAME_ATTR = "name";
	public static final String UNIQUE_ATTR = "unique";
	public static final String TYPE_ATTR = "type";
	public static final String DEFAULT_ATTR = "default";
	public static final String WEIGHT_ATTR = "weight";
	public static final String PARENT_ATTR = "parent";
	public static final String CLASS_ATTR = "class";
	public static final String USING_ATTR = "using";
	// Boolean string values
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String NEW_LINE = "\n";
	
	/**
	 * MetamodelXmlDocumentProcessor does not register a null result.
	 */
	public abstract IMetamodelObjectControl readObject(
			Element metamodelObjectElement,
			MetamodelObjectTypeInfo objectTypeInfo);

	public abstract void setBeansFactory(IMetamodelBeansFactory beansFactory);

	public abstract void setMetamodelRegistrar(
			IMetamodelRepositoryRegistrar metamodelRegistrar);
	
}

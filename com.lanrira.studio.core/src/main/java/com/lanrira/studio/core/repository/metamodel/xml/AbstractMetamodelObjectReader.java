/*
 * Builds metamodel objects from XML elements and attaches the plugins they declare. readObject
 * creates the object, then fills its description, its custom properties and, when the type has
 * plugin types, its plugins, in that order. An exception during creation is logged and yields
 * null. Each non-generic object is linked to a parent already registered under the same type, so a
 * type's '#generic' element must be read before the others. Subclasses supply type-specific
 * settings through two hooks, one for the generic object and one for all other objects.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IPluginSupport;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginScopeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.repository.metamodel.IMetamodelBeansFactory;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectPluginTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractMetamodelObjectReader implements
		IMetamodelObjectReader {

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Supplies object instances and plugin readers, and is passed on to every plugin reader used.
	 */
	IMetamodelBeansFactory beansFactory = null;
	/**
	 * Used to look up parents by name, and as the receiver of Metamodel-scoped plugins.
	 */
	private IMetamodelRepositoryRegistrar metamodelRegistrar = null;

	public void setBeansFactory(IMetamodelBeansFactory beansFactory) {
		this.beansFactory = beansFactory;
	}

	public void setMetamodelRegistrar(
			IMetamodelRepositoryRegistrar metamodelRegistrar) {
		this.metamodelRegistrar = metamodelRegistrar;
	}

	public IMetamodelObjectControl readObject(Element element,
			MetamodelObjectTypeInfo typeInfo) {

		IMetamodelObjectControl newObject = null;
		// Catching Throwable means reflection or cast errors are logged instead of aborting the
		// load, so the caller must handle a null result.
		try {
			newObject = createObject(element, typeInfo);
		} catch (Throwable t) {
			logger.error("Failed to read object", t);
		}
		if (newObject == null) {
			return null;
		}
		fillDescription(newObject, element);
		fillCustomProperties(newObject, element);
		if (typeInfo.getPluginTypes() != null) {
			fillPlugins(newObject, element, typeInfo);
		}
		return newObject;
	}

	protected IMetamodelObjectControl createObject(Element element,
			MetamodelObjectTypeInfo typeInfo) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException,
			CloneNotSupportedException {
		IMetamodelObjectControl newObject = null;

		// DOM getAttribute returns an empty string for an absent attribute, which is why the
		// emptiness checks below matter.
		String name = element.getAttribute("name");
		String parentName = element.getAttribute("parent");
		String clazzName = element.getAttribute("class");
		String unique = element.getAttribute("unique");

		// The generic object skips parent lookup, unique, weight and completeObjectCreation; it
		// gets completeGenericObjectCreation instead.
		if (name.equals("#generic")) {
			return createGenericObject(typeInfo);
		}

		// With no parent attribute, the object becomes a child of its type's generic object.
		if (parentName == null || parentName.length() == 0) {
			parentName = "#generic";
		}

		IMetamodelObjectControl parent = (IMetamodelObjectControl) metamodelRegistrar
				.getObject(typeInfo.getObjectType(), parentName);
		// Returning null makes readObject return null too, so a child read before its parent is
		// dropped, not retried.
		if (parent == null) {
			logger.error(new StringBuilder(
					"Parent not found for metamodel object : ").append(name)
					.toString());
			return null;
		}

		// An explicit class attribute takes precedence. That class is instantiated through its
		// no-argument constructor and must implement IMetamodelObjectControl, or the cast throws.
		if (clazzName != null && clazzName.length() > 0) {
			newObject = (IMetamodelObjectControl) Class.forName(clazzName)
					.newInstance();
		} else {
			newObject = getObjectFromFactory(name, parent,
					typeInfo.getObjectType());
		}
		assert newObject != null;
		newObject.setName(name);
		newObject.setParent(parent);
		newObject.setObjectType(typeInfo.getObjectType());

		// Unique is set only when the attribute is present. Any value other than 'true', in any
		// case, sets it to false.
		if (unique != null && unique.length() > 0) {
			newObject.setUnique("true".equalsIgnoreCase(unique));
		}

		// Runs before the subclass hook, so the hook already sees name, parent, type, unique and
		// weight set.
		fillWeight(element, newObject);

		completeObjectCreation(newObject, element);

		return newObject;
	}

	private void fillWeight(Element element, IMetamodelObjectControl newObject) {
		String rawWeightString = element.getAttribute("weight");
		// Example: '10' sets the raw weight to 10, while 'ten' logs a warning and leaves the raw
		// weight unchanged.
		if (rawWeightString != null && rawWeightString.length() != 0) {
			try {
				int rawWeight = Integer.valueOf(rawWeightString);
				newObject.setRawWeight(rawWeight);
			} catch (NumberFormatException e) {
				logger.warn(new StringBuilder("Ignoring bad weight (")
						.append(rawWeightString).append(") for element: ")
						.append(newObject.getName()).toString());
			}

		}
	}

	/**
	 * Walks up the parent chain, asking the factory for a bean named after each ancestor in turn.
	 * Example: for 'b', whose parent 'a' has parent '#generic', it tries 'b', then 'a', then
	 * '#generic', and returns null only if all three miss.
	 */
	private IMetamodelObjectControl getObjectFromFactory(String name,
			IMetamodelObject parent, MetamodelObjectTypeEnum type) {
		IMetamodelObjectControl result = beansFactory.createObject(type, name);
		while (parent != null && result == null) {
			name = parent.getName();
			parent = parent.getParent();
			result = beansFactory.createObject(type, name);
		}
		return result;
	}

	/**
	 * Used when the element is named '#generic'. This object has no parent, so
	 * getObjectFromFactory's walk ends with it.
	 */
	protected IMetamodelObjectControl createGenericObject(
			MetamodelObjectTypeInfo typeInfo) {
		IMetamodelObjectControl generic = beansFactory.createObject(
				typeInfo.getObjectType(), "#generic");
		generic.setName("#generic");
		generic.setParent(null);
		generic.setObjectType(typeInfo.getObjectType());
		completeGenericObjectCreation(generic);
		return generic;
	}

	/**
	 * Hook for type-specific defaults of the generic object; it receives no element to read.
	 */
	protected abstract void completeGenericObjectCreation(
			IMetamodelObjectControl generic);

	/**
	 * Hook for type-specific attributes of a non-generic object, called last in createObject.
	 */
	protected abstract void completeObjectCreation(
			IMetamodelObjectControl newObject, Element element);

	protected void fillDescription(IMetamodelObjectControl newObject,
			Element element) {
		// getElementsByTagName searches all descendants, not only direct children, so a
		// description nested deeper, for instance inside a plugin element, is collected too.
		NodeList elements = element.getElementsByTagName("description");
		int elementsNum = elements.getLength();
		StringBuilder result = new StringBuilder();
		// Example: description texts 'a' and 'b' are joined with a newline between them; with no
		// description elements, the object's description is left unchanged.
		for (int index = 0; index < elementsNum; index++) {
			if (result.length() > 0) {
				result.append("\n");
			}
			Element descElement = (Element) elements.item(index);
			String description = descElement.getTextContent();
			if (description != null) {
				result.append(description);
			}
		}
		if (result.length() > 0) {
			newObject.setDescription(result.toString());
		}
	}

	protected void fillCustomProperties(IMetamodelObjectControl newObject,
			Element element) {
		NodeList elements = element.getElementsByTagName("custom-property");
		int elementsNum = elements.getLength();
		for (int index = 0; index < elementsNum; index++) {
			Element customPropElement = (Element) elements.item(index);
			String name = customPropElement.getAttribute("name");
			String type = customPropElement.getAttribute("type");
			String defaultValue = customPropElement.getAttribute("default");
			// Entries with an empty name are skipped; type and default pass through as read, which
			// is empty when absent.
			if (name != null && name.length() > 0) {
				newObject.addPropertyDescriptor(new MetamodelPropertyDescriptor(
						name, type, defaultValue));
			}
		}
	}

	protected void fillPlugins(IMetamodelObjectControl newObject,
			Element headElement, MetamodelObjectTypeInfo typeInfo) {
		// Each plugin type is matched by its own element name, and all its plugins are collected
		// before any is attached.
		for (MetamodelObjectPluginTypeInfo pluginTypeInfo : typeInfo
				.getPluginTypes()) {
			NodeList elements = headElement.getElementsByTagName(pluginTypeInfo
					.getElementName());
			int elementsNum = elements.getLength();
			List<IMetamodelObjectPlugin> newPlugins = null;
			for (int index = 0; index < elementsNum; index++) {
				Element element = (Element) elements.item(index);
				newPlugins = createObjectPlugins(element, newObject,
						pluginTypeInfo, typeInfo, newPlugins);
			}
			if (newPlugins != null) {
				for (IMetamodelObjectPlugin newPlugin : newPlugins) {
					IPluginSupport target = null;
					// The scope picks the receiver: the object itself, the registrar, or a target
					// the plugin names. A null target is skipped.
					switch (newPlugin.getPluginScope()) {
					case Object:
						target = newObject;
						break;
					case Metamodel:
						target = metamodelRegistrar;
						break;
					case Other:
						target = newPlugin.getPluginTarget();
						break;
					}
					if(target != null){
						target.addPlugin(newPlugin);
					}
				}
			}
		}
	}

	private List<IMetamodelObjectPlugin> createObjectPlugins(Element element,
			IMetamodelObjectControl newObject,
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo,
			List<IMetamodelObjectPlugin> currentPlugins) {
		// Uses the reader named by the using attribute, and falls back to '#default' when that
		// attribute is empty or names no reader; with neither reader, the element is skipped with
		// a warning.
		String using = element.getAttribute("using");

		IMetamodelObjectPluginReader pluginReader = null;
		if (using != null && using.length() > 0) {
			pluginReader = beansFactory.getObjectPluginReader(typeInfo
					.getObjectType(), pluginTypeInfo.getPluginType(), using);
		}
		if (pluginReader == null) {
			pluginReader = beansFactory.getObjectPluginReader(typeInfo
					.getObjectType(), pluginTypeInfo.getPluginType(),
					"#default");
		}
		if (pluginReader == null) {
			if (logger.isWarnEnabled()) {
				logger.warn(
						new StringBuilder("no reader found for plugin: ")
								.append(element.toString()).toString());
			}
			return currentPlugins;
		}
		// Both dependencies are set on every call, before readObjectPlugins runs.
		pluginReader.setBeansFactory(beansFactory);
		pluginReader.setMetamodelRepository(metamodelRegistrar);

		List<IMetamodelObjectPlugin> newPlugins = pluginReader
				.readObjectPlugins(element, newObject, pluginTypeInfo,
						typeInfo, null);
		// The first element's list becomes the accumulator, and later elements' plugins are
		// appended to it.
		if (currentPlugins == null) {
			return newPlugins;
		} else {
			currentPlugins.addAll(newPlugins);
			return currentPlugins;
		}
	}
}

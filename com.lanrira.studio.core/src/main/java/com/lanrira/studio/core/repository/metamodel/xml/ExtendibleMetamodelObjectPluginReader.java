/*
 * Extends the generic plugin reader by handing prefixed child elements to readers registered under
 * that prefix. For each registered key, every descendant whose tag starts with the key and a colon
 * goes to that key's reader. Each reader appends to the shared result list. The inherited
 * createAdditionalPlugins then runs on the same list.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectPluginTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtendibleMetamodelObjectPluginReader extends
		GenericMetamodelObjectPluginReader {

	/**
	 * Keyed by element prefix; while null, no delegation happens and only the inherited behaviour
	 * runs.
	 */
	protected Map<String, IMetamodelObjectPluginReader> readers = null;

	public void setReaders(Map<String, IMetamodelObjectPluginReader> readers) {
		this.readers = readers;
	}

	@Override
	protected List<IMetamodelObjectPlugin> createAdditionalPlugins(
			Element element, IMetamodelObject baseObject,
			MetamodelObjectPluginTypeInfo pluginTypeInfo,
			MetamodelObjectTypeInfo typeInfo, List<IMetamodelObjectPlugin> result) {
		IMetamodelObjectPluginReader reader = null;
		String currentElementName, key;
		Element currentElement;
		Collection<String> keys = getAvailableReaderTypes();

		if (keys != null) {
			// '*' matches descendants at any depth. The list is fetched once and rescanned for
			// each key.
			NodeList allSubElements = element.getElementsByTagName("*");
			int elementsCount = allSubElements.getLength();
			for (Iterator<String> iElem = keys.iterator(); iElem.hasNext();) {
				key = iElem.next();
				for (int index = 0; index < elementsCount; index++) {
					currentElement = (Element) allSubElements.item(index);
					currentElementName = currentElement.getNodeName();
					// Example: key 'ext' matches an element named 'ext:rule' but not one named
					// 'extra:rule'.
					if (currentElementName != null
							&& currentElementName.startsWith(new StringBuilder(
									String.valueOf(key)).append(':').toString())) {
						reader = getReaderForType(key);
						if (reader != null) {
							// Because result is reassigned, a reader may return a new list instead
							// of extending the one it was given.
							result = reader.readObjectPlugins(currentElement,
									baseObject, pluginTypeInfo, typeInfo,
									result);
						}
					}
				}
			}

		}
		// Runs after delegation, so the inherited plugins follow the delegated ones in the list.
		result = super.createAdditionalPlugins(element, baseObject,
				pluginTypeInfo, typeInfo, result);
		return result;
	}

	protected IMetamodelObjectPluginReader getReaderForType(String type) {
		if (readers == null) {
			return null;
		}
		return readers.get(type);
	}

	protected Collection<String> getAvailableReaderTypes() {
		if (readers == null) {
			return null;
		}
		return readers.keySet();
	}

}

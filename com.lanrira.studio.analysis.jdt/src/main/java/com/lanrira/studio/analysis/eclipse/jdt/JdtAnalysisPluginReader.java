/*
 * Reads a JDT analysis plugin's XML definition. After the generic reader builds the plugin, each
 * direct child named jdt:map-element becomes a type mapping on it, and the plugin then gets the
 * metamodel repository it resolves those mappings against.
 */
package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.repository.metamodel.xml.GenericMetamodelObjectPluginReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JdtAnalysisPluginReader extends GenericMetamodelObjectPluginReader {
	
	public static final String MAP_ELEMENT_ELEMENT = "jdt:map-element";
	public static final String ELEMENT_ATTR = "element";
	public static final String COMP_TYPE_ATTR = "component-type";
	
	
	@Override
	protected void completePluginCreation(
			final IMetamodelObjectPlugin newPlugin,
			final Element element, final IMetamodelObject baseObject) {
		
		final JdtAnalysisPlugin plugin = (JdtAnalysisPlugin) newPlugin;
		final NodeList mappingElements = element.getChildNodes();
		final int size = mappingElements.getLength();
		Node currentNode;
		
		// Only direct children are scanned, so map elements nested deeper are ignored, and text or
		// comment nodes fail the name test.
		for (int index=0; index<size; index++) {
			currentNode = mappingElements.item(index);
			if (MAP_ELEMENT_ELEMENT.equals(currentNode.getNodeName())) {
				addMappingElement((Element) currentNode, plugin);
			}
		}
		
		// Without this repository, mapped names could not be resolved to metamodel objects.
		plugin.setMetamodelRepository(getMetamodelRepository());
	}


	private void addMappingElement(final Element currentElement, final JdtAnalysisPlugin plugin) {
		// An element value ending in "*" becomes a prefix mapping: element "Foo*" with type "Bar*"
		// makes "FooX" resolve to "BarX".
		final String fromElement = currentElement.getAttribute(ELEMENT_ATTR);
		final String toType = currentElement.getAttribute(COMP_TYPE_ATTR);

		plugin.addTypeMapping(fromElement, toType);
	}

}

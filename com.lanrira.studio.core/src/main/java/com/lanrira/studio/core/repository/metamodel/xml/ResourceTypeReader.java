/*
 * Reads resource type metamodel objects, adding nothing per element and marking each generic
 * resource type as unique.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IResourceTypeControl;

import org.w3c.dom.Element;

public class ResourceTypeReader extends AbstractMetamodelObjectReader {
	
	@Override
	protected void completeObjectCreation(IMetamodelObjectControl newObject,
			Element element) {
		// nothing to complete
	}
	
	/**
	 * The cast requires the generic object to implement IResourceTypeControl; any other object
	 * throws ClassCastException.
	 */
	@Override
	protected void completeGenericObjectCreation( IMetamodelObjectControl generic) {
		((IResourceTypeControl)generic).setUnique(true);
	}
}

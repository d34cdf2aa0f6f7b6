/*
 * Reads association types, which need nothing beyond the shared attributes, so both creation hooks
 * are empty.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;

import org.w3c.dom.Element;

public class AssociationTypeReader extends AbstractMetamodelObjectReader {
	@Override
	protected void completeGenericObjectCreation(IMetamodelObjectControl generic) {
		//not relevant
	}

	@Override
	protected void completeObjectCreation(IMetamodelObjectControl newObject,
			Element element) {
		//not relevant
	}
}

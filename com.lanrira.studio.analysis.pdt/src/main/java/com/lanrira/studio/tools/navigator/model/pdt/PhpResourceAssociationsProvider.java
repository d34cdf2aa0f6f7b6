/*
 * Serves compound resource associations for metamodel resource types whose names start with
 * "php-". The base class is initialized only when the late-initialization hook is called.
 */
package com.lanrira.studio.tools.navigator.model.pdt;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.navigator.model.CompoundResourceAssociationsProvider;

public class PhpResourceAssociationsProvider extends CompoundResourceAssociationsProvider implements IMetamodelObjectSpecificService, ILateInitializer {

	public MetamodelObjectTypeEnum getGeneralRelevantType() {
		return MetamodelObjectTypeEnum.ResourceType;
	}

	public boolean isRelevantFor(IMetamodelObject metamodelObject) {
		// The prefix test is case-sensitive, so a type named "PHP-x" is not matched.
		return metamodelObject.getName().startsWith("php-");
	}

	public void performLateInitialization()
	{
		super.initialize();
	}
}

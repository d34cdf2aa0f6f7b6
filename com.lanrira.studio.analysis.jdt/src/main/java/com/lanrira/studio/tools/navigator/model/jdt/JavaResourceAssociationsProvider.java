/*
 * Applies the compound resource associations provider to metamodel resource types whose names
 * begin with "java". The base initialize() runs when late initialization is requested.
 */
package com.lanrira.studio.tools.navigator.model.jdt;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.navigator.model.CompoundResourceAssociationsProvider;

public class JavaResourceAssociationsProvider extends CompoundResourceAssociationsProvider implements
		IMetamodelObjectSpecificService, ILateInitializer
{

	/**
	 * @see IMetamodelObjectSpecificService#getGeneralRelevantType()
	 */
	public MetamodelObjectTypeEnum getGeneralRelevantType()
	{
		// This service is matched against resource types, not component types.
		return MetamodelObjectTypeEnum.ResourceType;
	}

	/**
	 * @see IMetamodelObjectSpecificService#isRelevantFor(IMetamodelObject)
	 */
	public boolean isRelevantFor(IMetamodelObject metamodelObject)
	{
		// Uses the same case-sensitive "java" prefix test as the component-side provider.
		return metamodelObject.getName().startsWith("java");
	}

	/**
	 * @see ILateInitializer#performLateInitialization()
	 */
	public void performLateInitialization()
	{
		super.initialize();
	}
}

/*
 * Narrows the generic component associations provider to metamodel component types whose names
 * start with "java". Association lookup is passed unchanged to the base class, and the base
 * initialize() runs during late initialization.
 */
package com.lanrira.studio.tools.navigator.model.jdt;

import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.navigator.model.ComponentAssociationsProvider;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import java.util.List;

public class JavaComponentAssociationsProvider extends ComponentAssociationsProvider implements
		IMetamodelObjectSpecificService, ILateInitializer
{
	/**
	 * @see IMetamodelObjectSpecificService#getGeneralRelevantType()
	 */
	public MetamodelObjectTypeEnum getGeneralRelevantType()
	{
		return MetamodelObjectTypeEnum.ComponentType;
	}

	/**
	 * @see IMetamodelObjectSpecificService#isRelevantFor(IMetamodelObject)
	 */
	public boolean isRelevantFor(IMetamodelObject metamodelObject)
	{
		// The prefix test is case-sensitive: a type named "javaClass" qualifies but "JavaClass"
		// does not.
		return metamodelObject.getName().startsWith("java");
	}

	/**
	 * @see ComponentAssociationsProvider#getAssociatedObjects(IObjectAdapter)
	 */
	@Override
	public List<IObjectAdapter> getAssociatedObjects(IObjectAdapter mainObject)
	{
		// Adds nothing to the inherited lookup, so the result is whatever the base provider
		// returns for the same adapter.
		return super.getAssociatedObjects(mainObject);
	}

	/**
	 * @see ILateInitializer#performLateInitialization()
	 */
	public void performLateInitialization()
	{
		// The late-initialization hook is the point where the inherited initialize() is invoked.
		super.initialize();
	}
}

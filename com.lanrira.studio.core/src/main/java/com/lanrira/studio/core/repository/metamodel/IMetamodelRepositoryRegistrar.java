/*
 * Extends the read-only repository with registration: methods that add objects and general
 * plugins, a check on a name and type before registering, and calls that open and close a
 * registration run.
 */
package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IPluginSupport;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

public interface IMetamodelRepositoryRegistrar extends IMetamodelRepository, IPluginSupport{
	public abstract boolean canRegisterObject(String name, MetamodelObjectTypeEnum objectType);
	public abstract void registerObject(IMetamodelObjectControl object);
	@SuppressWarnings("unchecked")
	public abstract void registerGeneralPlugin(IMetamodelObjectPlugin plugin);
	@SuppressWarnings("unchecked")
	public abstract void initiateMetamodelRegistration();
	public abstract void finalizeMetamodelRegistration();
}

/*
 * Implemented by objects that can have metamodel object plugins attached.
 */
package com.lanrira.studio.core.metamodel;

public interface IPluginSupport {

	void addPlugin(IMetamodelObjectPlugin plugin);

}

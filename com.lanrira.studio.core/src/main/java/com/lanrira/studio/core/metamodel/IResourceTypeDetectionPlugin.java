package com.lanrira.studio.core.metamodel;

import com.lanrira.studio.core.model.ITempResource;

/**
 * The <code>IResourceTypeDetectionPlugin</code> should be implemented by every
 * plugin that wants to be aware of detection.
 */
public interface IResourceTypeDetectionPlugin extends IMetamodelObjectPlugin {

	/**
	 * Lets this plugin be limited to projects with a given nature.
	 */
	boolean isNatureRelevant(String projectNature);
	
	IResourceType detectTypeForResource(ITempResource resource);
}

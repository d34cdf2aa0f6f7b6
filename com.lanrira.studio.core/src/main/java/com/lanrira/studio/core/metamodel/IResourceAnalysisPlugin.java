package com.lanrira.studio.core.metamodel;

/**
 * The IResourceAnalysisPlugin is responsible for creating a RDM for a resource.
 * The RDM is a graph of components and relationships between them. The RDM contains
 * the final information about a resource.
 * <p>Roughly, the plugin does two passes of the resource:</p>
 * <ol>
 * <li>First, it discovers components (e.g. functions, variables, data types, tables etc).</li>
 * <li>Afterwards, it uses the discovered components to identify relationships (e.g. association types).</li>
 * </ol>
 */
public interface IResourceAnalysisPlugin extends IMetamodelObjectPlugin {

	/**
	 * @return true if the plugin requires an analysis in two passes, false otherwise
	 */
	boolean requiresTwoPassAnalysis();
}

package com.lanrira.studio.tools.analyzer;

import org.eclipse.core.resources.IProject;

/**
 * This interface is responsible for refreshing the dependencies of all files in a project
 */
public interface IDependenciesRefresher {
	
	/**
	 * Refreshes dependencies for every file in the given project.
	 */
	public void refreshDependenciesForProject(IProject project);

}

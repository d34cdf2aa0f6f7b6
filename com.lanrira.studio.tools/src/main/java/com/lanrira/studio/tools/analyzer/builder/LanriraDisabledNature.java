package com.lanrira.studio.tools.analyzer.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature "com.lanrira.studio.tools.lanriraNatureDisabled" that ToggleNatureAction puts in place
 * of the lanriRa nature when lanriRa is disabled for a project, so that auto-enable leaves the
 * project alone. It must be a registered nature for the project description to accept it; adding
 * or removing it does nothing.
 */
public class LanriraDisabledNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}

package com.lanrira.studio.tools.analyzer.builder;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.tools.Activator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Project nature for lanriRa. Adding it queues the project for a Refresh analysis, and removing it
 * takes the project out of the analysis coordinator.
 */
public class LanriraEclipseNature implements IProjectNature {
	
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * ID of this project nature
	 */
	public static final String NATURE_ID = "com.lanrira.studio.tools.lanriraNature";

	private IProject project;

	/**
	 * Relies on setProject having been called first. The platform assigns the project before it
	 * configures or deconfigures a nature.
	 */
	public void configure() throws CoreException {
		assert (project != null);
		logger.info("Adding lanriRa nature to project: " + project);
		Activator.getAnalysisCoordinator().addResourceToQueue(project, IEclipseResourceAnalyzer.AnalysisType.Refresh);
	}

	public void deconfigure() throws CoreException {
		assert (project != null);
		logger.info("Removing lanriRa nature to project: " + project);
		Activator.getAnalysisCoordinator().removeProject(project);
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject myproject) {
		project = myproject;
		if (logger.isDebugEnabled()) {
			// With debug logging on, a null project fails here.
			logger.debug("-- LanriraEclipseNature setting project: " + myproject.getName());
		}
	}
}

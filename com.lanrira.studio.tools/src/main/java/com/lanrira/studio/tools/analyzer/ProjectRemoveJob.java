/*
 * Runs the removal of one project from the resource analyzer as an analysis job. It passes along
 * the monitor it is given, which is throttled unless throttling is disabled by system property.
 */
package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectRemoveJob extends AnalysisJob {
	
	private IProject project = null;
	
	public ProjectRemoveJob(IAnalysisCoordinator analysisCoordinator, IEclipseResourceAnalyzer resourceAnalyzer, IProject project) {
		super(analysisCoordinator, resourceAnalyzer);
		this.project = project;
	}

	@Override
	public void doRunInWorkspace(IProgressMonitor monitor) throws CoreException {
		if ( logger.isTraceEnabled() ) {
			logger.trace( new StringBuilder().append( "Project Remove Job starting, project: " ).
					append( project ).toString() );
		}
		
		// Any exception thrown here is caught and logged by the base run method, which still
		// notifies the listener and runs post-work.
		resourceAnalyzer.removeProject(monitor, project);
		if ( logger.isTraceEnabled() ) {
			logger.trace( "Project Remove Job finished" );
		}
	}

}

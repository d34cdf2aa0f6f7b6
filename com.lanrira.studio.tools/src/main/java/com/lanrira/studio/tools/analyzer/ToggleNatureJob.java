/*
 * Collects projects until the job runs, then hands them as one selection to a ToggleNatureAction
 * and runs it. Once the run starts the set is locked: addProject stops accepting projects and
 * returns true, so callers can tell the project was not added.
 */
package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.tools.analyzer.builder.ToggleNatureAction;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;

public class ToggleNatureJob extends WorkspaceJob {
	
	private final Set<IProject> projects = new HashSet<IProject>();
	
	private boolean locked = false;
	
	public ToggleNatureJob() {
		super("Enabling lanriRa for projects");
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		ToggleNatureAction toggleNatureAction = new ToggleNatureAction();
		synchronized (this) {
			locked = true;
			// Copying the set while holding the lock keeps addProject from changing it during the
			// copy.
			StructuredSelection selection = new StructuredSelection( projects.toArray() );
			toggleNatureAction.selectionChanged(null, selection);
		}
		toggleNatureAction.run(null);
		return Status.OK_STATUS;
	}
	
	public synchronized boolean addProject(IProject project) {
		boolean result = locked;
		if ( ! locked ) {
			projects.add(project);
		}
		return result;
	}
	
}

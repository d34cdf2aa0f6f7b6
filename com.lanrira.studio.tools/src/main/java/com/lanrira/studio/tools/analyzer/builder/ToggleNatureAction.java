/*
 * Toggles lanriRa support on every selected element that is, or adapts to, an accessible project,
 * and refreshes the workbench controller once at the end if at least one toggle succeeded. A
 * toggle rewrites the project's nature ID list: the active ID is swapped for the disabled ID or
 * back, and a project with neither gets the active ID appended. Closed or inaccessible projects
 * only get an error message.
 */
package com.lanrira.studio.tools.analyzer.builder;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.actions.AbstractAnalysisAction;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * For each selected project, swaps the lanriRa nature between its active and disabled IDs. A project
 * that has neither ID gets the active ID appended.
 */
public class ToggleNatureAction extends AbstractAnalysisAction implements IObjectActionDelegate {
	@SuppressWarnings("unchecked")
	@Override
	protected void doAction(IProgressMonitor monitor) {
		// Collects success over all selected projects so the refresh below runs at most once,
		// however many projects were toggled.
		boolean changed = false;
		if (selection instanceof IStructuredSelection) {
			for (Iterator it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				// get the selected element
				Object element = it.next();
				IProject project = null;

				if (element instanceof IProject)
					project = (IProject) element;
				else if (element instanceof IAdaptable) {
					// An element that is not a project is resolved through its adapter; if that
					// yields null the element is skipped without a message.
					project = ((IAdaptable) element).getAdapter(IProject.class);
				}
				if (project != null) {
					// toggle nature
					if (!project.isAccessible()) {
						// most likely the project is closed or being deleted
						Activator.getDefault().showErrorMessage(
								"Please make sure the project is open and writable before adding lanriRa support.");
					} else {
						// The OR-assignment keeps changed true once any project succeeded; a later
						// failing project returns false but cannot reset it.
						changed |= toggleNature(project);
					}
				}
			}
		}
		if (changed) {
			Activator.getWorkbenchController().refresh();
		}
	}

	private boolean toggleNature(IProject project) {
		boolean result = false;
		try {
			// Stays true only when the loop finds neither the active nor the disabled ID.
			boolean add = true;
			IProjectDescription description = project.getDescription();
			String[] natures = description.getNatureIds();

			// Only the first matching ID is swapped in its own slot before the loop breaks, so the
			// other natures keep their order; e.g. [java, active] becomes [java, disabled].
			for (int i = 0; i < natures.length; ++i) {
				if (LanriraEclipseNature.NATURE_ID.equals(natures[i])) {
					natures[i] = "com.lanrira.studio.tools.lanriraNatureDisabled";
					description.setNatureIds(natures);
					project.setDescription(description, null);
					add = false;
					break;
				} else if ("com.lanrira.studio.tools.lanriraNatureDisabled".equals(natures[i])) {
					natures[i] = LanriraEclipseNature.NATURE_ID;
					description.setNatureIds(natures);
					project.setDescription(description, null);
					add = false;
					break;
				}
			}

			if (add) {
				addNature(project, description, natures, LanriraEclipseNature.NATURE_ID);
			}
			// Reached only when no CoreException was thrown, so true means a new description was
			// written.
			result = true;
		} catch (CoreException e) {
			logger.error("Adding nature failed", e);
			String statusString = e.getStatus().toString();
			// The substring leaves out the first letter, so it matches both "Nature does not
			// exist" and "nature does not exist"; only this case gets a user message, other
			// failures are only logged.
			if (statusString != null && statusString.contains("ature does not exist")) {
				Activator.getDefault().showErrorMessage("Failed to enable lanriRa. Please restart your Eclipse IDE.");
			}
		}
		return result;
	}

	private void addNature(IProject project, IProjectDescription description, String[] natures, String newNature)
			throws CoreException {
		// Copies the existing IDs and puts the new one last, e.g. 2 natures give a 3-element array
		// with the new ID at index 2.
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = newNature;
		description.setNatureIds(newNatures);
		project.setDescription(description, null);
		if (logger.isTraceEnabled()) {
			logger.trace("Added nature: " + newNature + " to project: " + project.getName());
		}
	}

	@Override
	protected String getActionDescription() {
		return "Toggling lanriRa For Project";
	}

}

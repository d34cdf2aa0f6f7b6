package com.lanrira.studio.tools.actions;

import com.lanrira.studio.tools.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class RefreshModelAction extends AbstractAnalysisAction 	implements IWorkbenchWindowActionDelegate {

	/**
	 * With false, the job does not signal analysis start and finish around the workspace refresh.
	 */
	@Override
	protected boolean isRequiresAnalysis() {
		return false;
	}


	@Override
	protected void doAction(final IProgressMonitor monitor) {
		Activator.getAnalysisCoordinator().refreshWorkspace();
	}
	
	@Override
	protected String getActionDescription() {
		return "Checking for File Modifications";
	}

}

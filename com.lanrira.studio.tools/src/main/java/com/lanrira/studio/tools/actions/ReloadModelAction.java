package com.lanrira.studio.tools.actions;

import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.tools.Activator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This is not an AbstractAnalysisAction. The reload runs directly on the calling thread, without a
 * job, without the package check, and without the in-analysis guard.
 */
public class ReloadModelAction implements IWorkbenchWindowActionDelegate {

	private final Log logger=LogFactory.getLog(this.getClass());


	public void dispose() {
	}


	public void init(IWorkbenchWindow window) {
	}


	public void run(IAction action) {
		if (logger.isInfoEnabled()) {
			logger.info("Reload repository starting... ");
		}
		IModelRepository repos=(IModelRepository)Activator.getBean("ModelRepository");
	    repos.reloadRepository(); 
		if (logger.isInfoEnabled()) {
			logger.info("Reload repository complete");
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}

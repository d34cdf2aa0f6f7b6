package com.lanrira.studio.tools.actions;

import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.tools.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ReindexModelAction extends AbstractAnalysisAction 	implements IWorkbenchWindowActionDelegate {

	/**
	 * The repository bean may be missing, because getBean returns null on failure. In that case
	 * the reindex is skipped and an error is logged.
	 */
	protected void doAction(final IProgressMonitor monitor) {
		final IModelRepository modelRepository=(IModelRepository)Activator.getBean("ModelRepository");
		if (modelRepository==null) {
			logger.error("Failed to get modelRepository");
		}
		else {
			modelRepository.reindexRepository();
		}
	}
	
	@Override
	protected String getActionDescription() {
		return "Rebuilding Search Index";
	}
	
}

package com.lanrira.studio.tools.actions;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;
import com.lanrira.studio.tools.util.PlatformUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ResetModelAction extends AbstractAnalysisAction 	implements IWorkbenchWindowActionDelegate {

	/**
	 * The order matters: the repository is reset first, then the open navigator is cleared
	 * synchronously on the UI thread, then the workspace is refreshed. Passing false does not open
	 * a hidden navigator.
	 */
	protected void doAction(IProgressMonitor monitor) {
		getAnalyzer().resetRepository();	
		
		final NavigatorViewPart navigator=Activator.getDefault().getNavigator(false);
		if (navigator!=null) {
			PlatformUtils.runUISync(new Runnable() {
				
				public void run() {
					navigator.reset();					
				}
			});
		}
		Activator.getAnalysisCoordinator().refreshWorkspace();
	}
	
	@Override
	protected String getActionDescription() {
		return "Resetting the Model Repository";
	}
	
}

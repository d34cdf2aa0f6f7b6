package com.lanrira.studio.tools.actions;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IAnalysisListener;
import com.lanrira.studio.tools.control.IWorkbenchController;
import com.lanrira.studio.tools.system.FeatureDisabledDialog;
import com.lanrira.studio.tools.util.PlatformUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Generic action that interrupts the analysis during operation. 
 */
public abstract class AbstractAnalysisAction implements IActionDelegate,
		IObjectActionDelegate, IWorkbenchWindowActionDelegate,IAnalysisListener {

	/**
	 * The logger is created for the concrete subclass, so log entries carry the subclass name.
	 */
	final protected Log logger=LogFactory.getLog(this.getClass());

	private IAnalysisListener analysisControl=null;
	private IEclipseResourceAnalyzer analyzer=null;
	protected ISelection selection=null;
	private boolean inAnalysis=false;
	
	public AbstractAnalysisAction() {
		// try to initialize here; if the controller isn't available yet, it is retried when the action runs
		initAnalysisListener();
	} 
	
	/**
	 * The listener is registered only when the controller also implements IAnalysisListener.
	 * Otherwise analysisControl stays null and run retries the registration.
	 */
	private void initAnalysisListener() {
		// get the context	
		IWorkbenchController controller=Activator.getWorkbenchController();
		if (controller instanceof IAnalysisListener) {
			analysisControl=(IAnalysisListener)controller;
			controller.addListener(this);
		}
		else {
			logger.info("Failed to initialize action: "+this.getClass().getSimpleName()+", will try again later");
		}
	}
	
	
	/**
	 * Removes the listener only if it was registered in initAnalysisListener.
	 */
	public void dispose() {
		if (analysisControl!=null) {
			IWorkbenchController controller=Activator.getWorkbenchController();
			if (controller!=null) {
				controller.removeListener(this);
			}
		}
	} 

	public void init(IWorkbenchWindow window) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection=selection;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * The analyzer is looked up lazily and cached. A null result is logged, returned to the
	 * caller, and retried on the next call.
	 */
	protected IEclipseResourceAnalyzer getAnalyzer() {
		if (analyzer==null) {
			this.analyzer=(IEclipseResourceAnalyzer)Activator.getBean("ResourceAnalyzer");
			if (analyzer==null) {
				logger.error("Failed to get ResourceAnalyzer");
			}
		}
		return this.analyzer;
	}

	/**
	 * Tracked from the controller callbacks. While this is true, run refuses to schedule the
	 * action.
	 */
	public void analysisStarted() {
		inAnalysis=true;
	}

	public void analysisFinished() {
		inAnalysis=false;
	}

	public void refresh() {
	}

	
	protected boolean isRequiresAnalysis() {
		return true;
	}
	
	protected String getActionDescription() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * The checks run in this order: valid packages, then an available controller, then no analysis
	 * in progress. Only then is the job scheduled. Errors are logged and never rethrown to the
	 * workbench.
	 */
	public final void run(IAction action) {
		try {
			if (Activator.getDefault().getPackagesManager().hasValidPackages()) {
				if (analysisControl==null) {
					initAnalysisListener();
				}
				if (analysisControl==null) {
					PlatformUtils.showInformationMessage("Action cannot be invoked while lanriRa is loading. Please try again after the loading is complete.");
				}
				else if (inAnalysis) {
					PlatformUtils.showInformationMessage("Action cannot be invoked during analysis. Please try again after the analysis is complete.");
				}
				else {
					if (logger.isInfoEnabled()) {
						logger.info("Scheduling job for action "+this.getClass().getSimpleName());	
					}
					Job actionJob=new AnalysisActionJob();
					actionJob.schedule();
				}
			}
			else {
				FeatureDisabledDialog.show();
			}
		}
		catch(Throwable t) {
			logger.info("Action "+this.getClass().getSimpleName()+" failed",t);			
		}
	}
	
	/**
	 * Perform the action on the repository. Be sure to tolerate a chain errors, not simply one.
	 * @param monitor The progress monitor.
	 */
	abstract protected void doAction(IProgressMonitor monitor);
	

	/**
	 * Perform some operation after un-interrupting the analysis.
	 * @param monitor The progress monitor.
	 */
	protected void doPostAction(IProgressMonitor monitor) {
	}
	

	
	
	/**
	 * The job name comes from getActionDescription and is shown in the progress UI.
	 */
	private class AnalysisActionJob extends Job {
		
		
		public AnalysisActionJob() {
			super(getActionDescription());
		}

		protected IStatus run(IProgressMonitor monitor) {
	
			// Only when a controller exists and the subclass asks for it is the analysis start
			// signalled around doAction.
			boolean requiresAnalysis=analysisControl!=null && isRequiresAnalysis();
		
			if (logger.isTraceEnabled()) {
				logger.trace("Starting job for action "+AbstractAnalysisAction.this.getClass().getSimpleName()+", requiresAnalysis: "+requiresAnalysis);	
			}
			try {
				if (requiresAnalysis) {
					analysisControl.analysisStarted();
				}
				// doAction errors are caught here so that the analysis-finished check and
				// doPostAction still run.
				try {
					doAction(monitor);
				}
				catch(Throwable t) {
					logger.info("Action "+AbstractAnalysisAction.this.getClass().getSimpleName()+" failed",t);			
				}
				
				if (requiresAnalysis) {
					// Finish is signalled only when all coordinator queues are empty. Otherwise
					// the analysis state is left in place.
					if (Activator.getAnalysisCoordinator().isAllQueuesEmpty()) {
						analysisControl.analysisFinished();
					}
					else {
						if (logger.isTraceEnabled()) {
							logger.trace("Still work in analysis queue, leaving the analysis in place");	
						}						
					}
				}
				doPostAction(monitor);
			}
			catch(Throwable t) {
				logger.info("Action "+AbstractAnalysisAction.this.getClass().getSimpleName()+" failed",t);			
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Finised job for action "+AbstractAnalysisAction.this.getClass().getSimpleName());	
			}
			
			// Returns a cancel status if the monitor was cancelled. Failures caught above still
			// return OK.
			return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}

	}
	
}

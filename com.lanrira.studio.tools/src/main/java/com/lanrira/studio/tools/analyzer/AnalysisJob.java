package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.tools.common.LanriraJob;
import com.lanrira.studio.tools.control.IAnalysisListener;
import com.lanrira.studio.tools.util.PresetThrottlingMonitor;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class allows the caller to add post-work runnables that will activate themselves
 * after the job finishes. If the job is already complete, the post-work will be performed
 * immediately. This might occur in cases where there is a call to wakeUp after the job
 * finished, but before it was cleaned up from the scheduling system
 */
public abstract class AnalysisJob extends LanriraJob {
	
	protected final Log logger = LogFactory.getLog(this.getClass());
	
	private static final String JOB_NAME = "lanriRa Analysis";
	
	/**
	 * Read once when the class loads. Unset or empty keeps throttling on, and any value other than
	 * "true" (in any case) also keeps it on.
	 */
	private static final boolean disableThrottle = readDisableThrottle();
	
	protected IAnalysisCoordinator analysisCoordinator = null;
	
	protected IEclipseResourceAnalyzer resourceAnalyzer = null;
	
	private boolean finishing = false;
	
	private List<Runnable> postWorkRunnables = null;
	
	private IAnalysisListener analysisListener = null;

	public AnalysisJob(IAnalysisCoordinator analysisCoordinator, IEclipseResourceAnalyzer resourceAnalyzer) {
		super(JOB_NAME);
		// Asserts are checked only with -ea. Without them, a null coordinator fails with a
		// NullPointerException on the next line.
		assert analysisCoordinator != null;
		this.analysisCoordinator = analysisCoordinator;
		this.analysisListener = analysisCoordinator.getAnalysisListener();
		this.resourceAnalyzer = resourceAnalyzer;
		// This is a system job at LONG priority, so shorter jobs run ahead of it.
		setUser(false);
		setPriority(Job.LONG);
	}
	
	private static boolean readDisableThrottle() {
		boolean result = false;
		String value = System.getProperty( "com.lanrira.studio.tools.analyzer.disableThrottle" );
		if ( value != null && value.length() > 0 ) {
			result = Boolean.valueOf( value );
		}
		return result;
	}
	
	/**
	 * Posts a runnable to execute after all the work in this job is complete. You can add any number of
	 * post work runnables and they will all execute
	 * @param postWorkRunnable the runnable to execute. May not be <code>null</code>
	 */
	public synchronized void addPostWorkRunnable(Runnable postWorkRunnable) {
		// finishing covers the window after the job's work ends but before getResult() is set. A
		// runnable added from inside the post-work loop runs at once, so the list is never changed
		// while it is being iterated.
		if ( getResult() != null || finishing ) {
			// we're no longer running
			postWorkRunnable.run();
		} else {
			if ( postWorkRunnables == null ) {
				postWorkRunnables = new LinkedList<Runnable>();
			}
			postWorkRunnables.add(postWorkRunnable);
		}
	}
	
	/**
	 * Update the analysis listener
	 * @param analysisListener
	 */
	public void setAnalysisListener(IAnalysisListener analysisListener) {
		this.analysisListener = analysisListener;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if ( logger.isTraceEnabled() ) {
			logger.trace( new StringBuilder().append( "Statring job: " ).append( this ).
					append( ", on thread: " ).append( Thread.currentThread() ).toString() );
		}
		synchronized (this) {
			finishing = false;
		}
		if ( analysisListener != null ) {
			analysisListener.analysisStarted();
		}
		
		// Catching Throwable means the listener is still told the analysis finished and post-work
		// still runs, even when the work fails.
		try {
			// set a throttling monitor to prevent anything from locking in extreme cases
			IProgressMonitor throttlingMonitor = null;
			if ( disableThrottle ) {
				if ( logger.isTraceEnabled() ) {
					logger.trace( "Throttling disabled, using regular monitor" );
				}
				throttlingMonitor = monitor;
			} else {
				throttlingMonitor = new PresetThrottlingMonitor(monitor);
			}
			doRunInWorkspace(throttlingMonitor);
		} catch (Throwable e) {
			logger.warn( "Job got exception: ", e );
		}
		
		if ( analysisListener != null ) {
			if ( logger.isTraceEnabled() ) {
				logger.trace( new StringBuilder().append( "Analysis is complete, notifying listener: " ).append( analysisListener ).toString() );
			}
			analysisListener.analysisFinished();
		} else {
			logger.warn( "No analysis listener found" );
		}
		
		// The lock is held while the runnables run, so a concurrent addPostWorkRunnable waits
		// until they all complete.
		synchronized (this) {
			finishing = true;
			if ( postWorkRunnables != null ) {
				for (Runnable currRunnable : postWorkRunnables) {
					currRunnable.run();
				}
				postWorkRunnables = null;
			}
		}
		
		if ( logger.isTraceEnabled() ) {
			logger.trace( new StringBuilder().append( "Finished job: " ).append( this ).
					append( ", on thread: " ).append( Thread.currentThread() ).toString() );
		}
		// The status reflects only cancellation. A failure caught above still returns OK_STATUS.
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}
	
	/**
	 * Performs the work of the job. Called from run with a throttling monitor, unless throttling is disabled
	 * @param monitor
	 * @throws CoreException
	 */
	protected abstract void doRunInWorkspace(IProgressMonitor monitor) throws CoreException;
	
	/**
	 * Schedule this job to execute after the other job has finished. The scheduling may occur immediately
	 * if the other job is already complete
	 * @param anotherJob
	 */
	public void scheduleAfter(AnalysisJob anotherJob) {
		anotherJob.addPostWorkRunnable( new Runnable() {
			
			@Override
			public void run() {
				// A sleeping job is woken. In any other state, including waiting or running, this
				// job goes through schedule().
				switch (getState() ) {
				case AnalysisJob.SLEEPING:
					wakeUp();
					break;
				default:
					schedule();
					break;
				}
			}
			
		});
	}

}

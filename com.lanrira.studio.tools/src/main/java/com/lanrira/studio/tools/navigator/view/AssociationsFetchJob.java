package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Retrieves the associated objects of the given {@link INavigatorObject} in the background and, once done,
 * sets the result into the given {@link NavigatorPane} on the display thread.
 */
public class AssociationsFetchJob extends Job
{
	protected static final Log logger = LogFactory.getLog(AssociationsFetchJob.class);

	/**
	 * Incremented for each new job, giving every job a distinct id for log lines and toString.
	 */
	private static int maxId = 0;
	/**
	 * Read once, when the class loads; changing the property later has no effect on this default.
	 */
	private static final int DEFAULT_WAIT = readFetchDelay();

	private static final String JOB_NAME = "lanriRa Fetcher";

	private final NavigatorPane navigatorPane;

	/* Navigator object used for fetching. Once it is populated, it is set
	 * back into navigatorPane under Display.asyncExec(). */
	private final INavigatorObject navigatorObject;

	private final NavigatorInput navigatorInput;

	private int wait = DEFAULT_WAIT; // delay before fetching, in milliseconds
	private long startTime = 0;
	private boolean working = true;
	private List<Runnable> postWorkRunnables = null;
	
	/**
	 * Taken from maxId at construction, so ids follow creation order starting at 0.
	 */
	private final int id = maxId++;

	public AssociationsFetchJob(NavigatorPane navigatorPane, INavigatorObject newInputElement, NavigatorInput navigatorInput)
	{
		super(JOB_NAME);

		this.navigatorPane = navigatorPane;
		this.navigatorObject = newInputElement;
		this.navigatorInput = navigatorInput;

		setUser(false);  // Not a user-initiated job
		setSystem(true); // Don't show up to user in e.g. progress view
		setPriority(Job.INTERACTIVE);
		
		if (logger.isTraceEnabled()) {
			logger.trace( formatToLog( "job created, navigatorObject: " + navigatorObject + ", navigatorInput: " + navigatorInput ) );
		}
	}


	/** Reads the fetch delay from a system property; 0 if unset or invalid. */
	private static int readFetchDelay()
	{
		final String PROP_FETCH_DELAY = "com.lanrira.studio.tools.navigator.view.fetchDelay";
		int result = 0;
		String value = System.getProperty(PROP_FETCH_DELAY);
		// An unset or empty property keeps 0. A non-numeric value logs a warning and also keeps 0.
		// A negative value is accepted, but run() only sleeps when wait is above 0.
		if (value != null && value.length() > 0)
		{
			try {
				result = Integer.valueOf(value);
				if (logger != null) logger.info("***** Using fetch delay: " + result );
			} catch (NumberFormatException e) {
				if (logger != null) logger.warn("Incorrect value for fetchDelay: " + value );
			}
		}

		return(result);
	}


	public void setWait(int wait)
	{
		this.wait = wait;		
	}
	
	/**
	 * Adds passed Runnable for execution when work done by this worker is done and it's result is set into the target Navigator pane
	 * If work has already finished, runnable will get executed immediately.
	 * @param postWorkRunnable The runnable
	 */
	public void addPostWorkRunnable(final Runnable postWorkRunnable) {
		synchronized (navigatorPane) {
		if (!working) {
			if (logger.isTraceEnabled()) {
				logger.trace( formatToLog( "addPostWorkRunnable, not working, executing immediately" ) );
			}

			postWorkRunnable.run();
		} else {
			if (postWorkRunnables==null) {
				postWorkRunnables = new LinkedList<Runnable>();
			}
			
			postWorkRunnables.add(postWorkRunnable);
			
			if (logger.isTraceEnabled()) {
				logger.trace( formatToLog( "addPostWorkRunnable, queued a runnalbe (so far " + postWorkRunnables.size() + ")" ) );
			}
		}
		}
	}
	
	/**
	 * Cancellation is checked before fetching, before posting the update, and again on the display
	 * thread, because the job may be cancelled while the update waits in the queue.
	 */
	protected IStatus run(final IProgressMonitor monitor)
	{
		// Record when this job started; passed on to the pane with the result.
		this.startTime = System.currentTimeMillis();
		
		
		// optional delay before fetching
		if (wait>0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				//ignore
			}
		}

		if ( logger.isTraceEnabled() ) {
			logger.trace( formatToLog( "executing job..." ) );
		}

		/* Run operation which retrieves children */
		if (!monitor.isCanceled())
			navigatorObject.getAssociatedObjectsWithSubObjects();

		/* update the panel with new elements */
		if (!monitor.isCanceled()) {
			Display.getDefault().asyncExec( new Runnable() {			
				public void run() {
					if (monitor.isCanceled()) {
						if ( logger.isTraceEnabled() ) {
							logger.trace( formatToLog( "job cancelled, aborting" ) );
						}
						return;
					} 
					
					synchronized (navigatorPane) {
						if ( logger.isTraceEnabled() ) {
							logger.trace( formatToLog( "setInputElement, pane: " + navigatorPane.getViewIndex() ) );
						}

						// working is cleared before the pane is updated. Runnables added from then
						// on run immediately instead of being queued.
						working = false; 
						navigatorPane.setInputElement(navigatorObject, navigatorInput, startTime);
						executePostWorkRunnables(); 		
					}
				}
			});
		}

		// Reports cancellation as of return time, even if the display update was already posted.
		return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
	}

	/** Executes all work that needs to get executed after fetch jobs are complete */
	private void executePostWorkRunnables() {
		synchronized (navigatorPane) {
			if (postWorkRunnables != null) {
				if (logger.isTraceEnabled()) {
					logger.trace( formatToLog( "executing post work runnables (" + postWorkRunnables.size() + ")" ) );
				}

				for (Runnable currRunnable : postWorkRunnables) {
					currRunnable.run();
				}
				// Cleared after running, so each queued runnable runs exactly once.
				postWorkRunnables = null;
			}
		}
	}
	
	public boolean isWorking() {
		synchronized (navigatorPane) {
			return working;
		}
	}

	public NavigatorPane getNavigatorPane()
	{
		return navigatorPane;
	}
	
	/**
	 * For example, "Job 3 for pane 1> executing job...".
	 */
	protected String formatToLog(String message) {
		return "Job " + id + " for pane " + navigatorPane.getViewIndex() + "> " + message; 
	}
	
	@Override
	public String toString() {
		return "{Associations Fetch Job " + id + " for pane " + navigatorPane.getViewIndex() + "}"; 
	}

}

/*
 * Keeps at most one AssociationsFetchJob. Queueing a fetch cancels the previous job and schedules
 * a new one for the given pane. Post-fetch work either attaches to that pane's still-working job
 * or runs at once on the caller's thread.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NavigatorFetcher {
	private final transient Log logger = LogFactory.getLog(this.getClass());
	private AssociationsFetchJob currentJob = null;

	protected synchronized void queueAsyncFetch(NavigatorPane pane, INavigatorObject newInputElement, NavigatorInput input) {
		// Cancels the earlier job first, so only the latest request stays scheduled.
		clearCurrentJob();

		currentJob = new AssociationsFetchJob(pane, newInputElement, input);
		currentJob.schedule();
	}

	protected void clearCurrentJob() {
		if (currentJob != null) {
			currentJob.cancel();
			currentJob = null;
		}
	}

	protected synchronized void addPostFetchJob(NavigatorPane pane, Runnable runnable) {
		assert (pane != null);

		// Deferred only when the current job belongs to this same pane and is still working;
		// otherwise the runnable runs now.
		if (hasFetchPending(pane)) {
			if (logger.isTraceEnabled())
				logger.trace(pane.formatToLog("addPostFetchJob queued after job: " + currentJob));

			currentJob.addPostWorkRunnable(runnable);
		} else {
			if (logger.isTraceEnabled())
				logger.trace(pane.formatToLog("addPostFetchJob executed immediately"));

			runnable.run();
		}
	}

	protected synchronized boolean hasFetchPending(NavigatorPane pane) {
		// The pane is compared by identity.
		boolean result = (currentJob != null && currentJob.isWorking() && currentJob.getNavigatorPane() == pane);
		return result;
	}

	protected synchronized boolean hasFetchPending() {
		boolean result = (currentJob != null && currentJob.isWorking());
		return result;
	}

}

package com.lanrira.studio.tools.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of animated actions: a stepper is run on a background thread, one step every few
 * milliseconds, until it is done. A new stepper supersedes the one still running.
 */
public abstract class SmoothAction {

	private static final Log logger = LogFactory.getLog(SmoothAction.class);

	/** Pause between two steps, in millis. */
	private static final long STEP_DELAY = 20;

	private SmoothActionStepper currentStepper = null;

	/**
	 * Starts the stepper and returns at once. Steps usually post work to the UI thread, so they
	 * never run on the calling thread.
	 */
	protected synchronized void runStepper(final SmoothActionStepper stepper) {
		if (currentStepper != null) {
			currentStepper.superseded = true;
		}
		currentStepper = stepper;
		Thread thread = new Thread("lanriRa Smooth Action") {
			@Override
			public void run() {
				try {
					while (!stepper.done && !stepper.superseded) {
						stepper.doStep();
						if (!stepper.done) {
							Thread.sleep(STEP_DELAY);
						}
					}
				} catch (Throwable t) {
					logger.debug("Smooth action stopped", t);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * One animation: doStep is called until done is set.
	 */
	protected static abstract class SmoothActionStepper {

		/** Set by the step when the animation is finished (possibly from the UI thread). */
		protected volatile boolean done = false;

		private volatile boolean superseded = false;

		public abstract void doStep();
	}
}

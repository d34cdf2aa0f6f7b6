package com.lanrira.studio.tools.util;

import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An {@link IProgressMonitor} that wraps another monitor and adds the ability
 * to throttle use of the CPU. The constructor may be provided a value between
 * 1 and 100 indicating, roughly, what percent of the CPU the current thread
 * should use. This is accomplished by monitoring {@code worked()} calls
 * and, based on the percent of CPU desired, sleeping for time equivalent to
 * the amount of time elapsed since the last call to {@code worked()}
 * times the factor desired to accomplish the throttling.
 *<p>
 * For example, to use 50% of CPU we sleep the same amount of time elapsed since
 * the last call to {@code worked} or the same amount of time it took to do
 * the work between calls, so to use 33% of the CPU we sleep for twice the
 * calculation time and to use 20% we sleep for four times the calculation time.
 * Intervals of one millisecond or less are not throttled.
 */
public class ThrottlingMonitor implements IProgressMonitor {

    private static final Log logger = LogFactory.getLog(ThrottlingMonitor.class);

    /**
     * Progress and cancel calls all go to this monitor; only worked and internalWorked add
     * throttling.
     */
    private final IProgressMonitor monitor;

    /** Internal calculated factor to slow down by. */
    private double factor = 0;

    /** Start time, in nanos, of the current interval between work calls; zero if none. */
    private long lastStart = 0L;

    /** Whether we are collecting stats on slow down times. */
    private boolean collectStats = false;

    private double averageInterval = 0;
    private long intervalCount = 0;


    /**
     * Construct a throttling monitor with the given CPU throttle.
     * @param monitor the other monitor to wrap for the rest of the actual work.
     * @param cpuPercent desired percent of CPU, see {@link #setCpuPercent(int)}.
     */
    public ThrottlingMonitor (IProgressMonitor monitor, int cpuPercent) {
        assert monitor != null;

        this.monitor = monitor;
        // Out-of-range percents are clamped with a warning rather than rejected.
        setCpuPercent (cpuPercent);
        if (logger.isTraceEnabled()) {
            // don't even bother to try collecting stats unless trace is turned on
            collectStats = true;
        }
    }

    /**
     * Enables (or disables) collection of statistics on slow-down times.
     * Note that the collection of the actual data is done in
     * {@link #collectStats(long)} and that
     * method is only called if we were asked to collect statistics.
     * For speed, though, the initial check is made saving the call.
     * @param collectStats if true, collect and show slow down statistics,
     *                      if false, don't.
     */
    public void setCollectStats (boolean collectStats) {
        this.collectStats = collectStats;
    }

    /**
     * Calculate the factor based on a desired percent of CPU.
     * Values outside 1 to 100 are clamped to that range.
     * @param cpuPercent desired percent of CPU, a value greater than
     *          zero and less than or equal 100.
     * @return the calculated factor, a value of zero or more.
     * @see #setCpuPercent(int)
     */
    protected static double calculateFactor (int cpuPercent) {
        double result = 0f;
        int actualCpuPercent = cpuPercent;
        // For example, 0 or a negative value becomes 1, giving a factor of 99.
        if (cpuPercent <= 0) {
            logger.warn("CPU percent tool low, assuming 1");
            actualCpuPercent = 1;
        } else if (cpuPercent > 100) {
            logger.warn("CPU percent tool high, assuming 100");
            actualCpuPercent = 100;
        }
        // Factor is sleep time per unit of work time: 50% gives 1.0, 25% gives 3.0, 100% gives 0,
        // which turns throttling off.
        result = Math.max(100.0 / actualCpuPercent - 1, 0);
        return result;
    }

    /**
     * Set the desired percent of CPU consumption during the actual operation.
     * This method is synchronized so that we don't assign a half-changed
     * value to the factor.
     * @param cpuPercent value between 1 and 100 indicating how much of the
     *          CPU should be used. A lower value means reduced
     *          performance with less impact on other activity.
     */
    public synchronized void setCpuPercent (int cpuPercent) {
        factor = calculateFactor (cpuPercent);
    }

    protected int getCpuPercent() {
        double currentFactor = getFactor();
        if (currentFactor <= 0) {
            return 100;
        }
        // Inverse of calculateFactor, rounded. For example, a factor of 2.0 gives 33.
        return (int)Math.round(100.0 /  (currentFactor + 1));
    }

    /**
     * Gets the current factor.
     * This method is synchronized so that we don't get a half-changed
     * value of the factor that is being updated in
     * {@link #setCpuPercent(int)}
     * @return the current factor, a value of zero or more.
     */
    protected synchronized double getFactor () {
        return factor;
    }

    /**
     * Checks how much time passed since the last call and if that value
     * is larger then a certain threshold then slows down by a percentage
     * of that previous time. Ignore very small value since we never know
     * if it's really work done somewhere else instead.
     */
    private void checkThrottle () {
        double currentFactor = getFactor();
        // no point in going in if there is nothing to do
        if (currentFactor > 0) {
            // Zero means no interval has started yet, so the first call only records the time.
            if (lastStart > 0) {
                // if this is not the first call we have to slow down
                // based on the amount of time spent since last call
                // and the factor desired
                long elapsed = System.nanoTime () - lastStart;
                // below a certain threshold, just assume it was a different
                // activity.
                if (elapsed > 1000000) {
                    // lastStart is kept across intervals of 1 ms or less, so quick calls add up
                    // until their total passes 1 ms. The sleep is elapsed times factor, e.g. 4 ms
                    // of work at 20% parks 16 ms. parkNanos may return early, so the real CPU
                    // share can run higher.
                    long waitNanos = Math.round (elapsed * currentFactor);
                    LockSupport.parkNanos(waitNanos);

                    if (collectStats) {
                        collectStats (elapsed);
                    }
                    // Restarted after the sleep so parked time is not counted as work in the next
                    // interval.
                    lastStart = System.nanoTime();
                }
            } else {
                // record the first time that we've been here
                lastStart = System.nanoTime();
            }
        } else {
            // if we don't need to do anything we don't even bother
            // to save the time.
            lastStart = 0;
        }
    }

    /**
     * Update statistics on time.
     * @param currentInterval the elapsed time, in nanos, of the current interval.
     * @return hard-coded true value indicating this method was called
     *          successfully.
     */
    private boolean collectStats (long currentInterval) {
        if (collectStats) {
            // Running mean using the old count before the increment: a mean of 2 ms over 3
            // intervals plus a 6 ms interval gives (6 + 6) / 4 = 3 ms.
            averageInterval =
                    ( (averageInterval * intervalCount) + currentInterval)
                        / ++intervalCount;
            // Logs only every 1000th interval to keep tracing cheap.
            if (logger.isTraceEnabled() && intervalCount % 1000 == 0) {
                logger.trace("Throttling Monitor stats: " + toString());
            }
        }
        return true;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        sb.append("ThrottlingMonitor [cpu precent=").
                    append(getCpuPercent());
        if (collectStats) {
            if (intervalCount == 0) {
                sb.append(", no stats collected");
            } else {
                // averageInterval is in nanos; dividing by 1,000,000 gives ms.
                sb.append(", current average interval: ").
                        append( averageInterval / 1000000 ).append("ms");
            }
        } else {
            sb.append(", not collecting stats");
        }
        sb.append("]");
        return sb.toString();
    }

    // The following methods delegate to the wrapped monitor; worked and internalWorked also throttle.

    @Override
    public void worked(int work) {
        monitor.worked(work);
        // Delegates first, so the wrapped monitor sees progress before this thread sleeps.
        checkThrottle ();
    }

    @Override
    public void beginTask(String name, int totalWork) {
        monitor.beginTask(name, totalWork);
    }

    @Override
    public void done() {
        monitor.done();
    }

    @Override
    public void internalWorked(double work) {
        monitor.internalWorked(work);
        // Same throttling as worked, so callers reporting fractional progress are slowed too.
        checkThrottle ();
    }

    @Override
    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    @Override
    public void setCanceled(boolean value) {
        monitor.setCanceled(value);
    }

    @Override
    public void setTaskName(String name) {
        monitor.setTaskName(name);
    }

    @Override
    public void subTask(String name) {
        monitor.subTask(name);
    }
}

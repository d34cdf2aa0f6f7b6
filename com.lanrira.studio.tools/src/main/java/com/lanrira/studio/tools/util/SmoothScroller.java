/*
 * Animates a scrollbar's selection from its current value to a target over scrollDuration
 * milliseconds. initScroller builds an instance for a widget's bars and stores it under the
 * "scroller" data key, where getScroller finds it. scroll picks the bar for the Axis, converts the
 * position through Side, clamps it, and starts a Scroller stepper only when the selection would
 * change. Each doStep moves the bar along an exponential ease-out curve on the UI thread and
 * notifies its Selection listeners.
 */
package com.lanrira.studio.tools.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides scrolling with animation
 */
public class SmoothScroller extends SmoothAction implements IScroller {

    /** The default scrolling duration in millis */
    protected static final int scrollDuration = 1000;

    /** The horizontal scrollbar for the scrollable, may be null. */
    ScrollBar hScrollBar = null;

    /** The vertical scrollbar for the scrollable, may be null */
    ScrollBar vScrollBar = null;

    public SmoothScroller(ScrollBar hSb, ScrollBar vSb)
    {
        hScrollBar = hSb;
        vScrollBar = vSb;
    }

    public SmoothScroller(Scrollable scrollableWidget)
    {
        this(scrollableWidget.getHorizontalBar(), scrollableWidget.getVerticalBar());
    }

    public static IScroller initScroller (Scrollable scrollableWidget) {
        IScroller result = new SmoothScroller(scrollableWidget);
        scrollableWidget.setData("scroller", result);
        return result;
    }

    /**
     * Lets any widget register explicit scrollbars; either bar may be null.
     */
    public static IScroller initScroller (Widget widget, ScrollBar hSb, ScrollBar vSb) {
        IScroller result = new SmoothScroller(hSb, vSb);
        widget.setData("scroller", result);
        return result;
    }


    public static IScroller getScroller (Scrollable scrollableWidget) {
        return (IScroller) scrollableWidget.getData("scroller");
    }

    @Override
    public void scroll (final Axis axis, final Side side, final int position) {
        ScrollBar s = axis.getScrollBar(hScrollBar, vScrollBar);
        // A widget without a bar on the requested axis gives null here, and the call does nothing.
        if (s != null) {
            scroll (s, side.positionToSelection(position, s));
        }
    }

    private synchronized void scroll (ScrollBar scrollBar, int newSelection) {
        int maxScroll = scrollBar.getMaximum ();
        // Integer.MAX_VALUE and anything above the bar's maximum both clamp to the maximum, so
        // MAX_VALUE means scroll to the end.
        int scrollValue = (newSelection == Integer.MAX_VALUE   || newSelection > maxScroll ? maxScroll : newSelection);
        // No stepper is created when the bar is already at the target.
        if (scrollBar.getSelection() != scrollValue) {
            Scroller scroller = new Scroller (scrollBar, scrollBar.getSelection(), scrollValue, scrollDuration);
            runStepper (scroller);
        }
    }

    private class Scroller extends SmoothActionStepper {

        private long startTime = 0;
        private long length = 0;
        private long currentTime = 0;
        private int start = 0;
        private int step = 0;
        private ScrollBar scrollBar = null;

        protected Scroller (final ScrollBar sb, int start, int end, long lengthMilli) {
            super();
            this.start = start;
            step = end - start;
            length = lengthMilli;
            scrollBar = sb;
        }

        public ScrollBar getScrollBar() {
            return scrollBar;
        }

        @Override
        public void doStep () {
            long time = System.currentTimeMillis();
            // Zero marks that no step has run yet, so the clock starts at the first doStep call
            // rather than at construction.
            if (startTime == 0) {
                startTime = time;
            }
            currentTime = time - startTime;
            final Step megaStep = new Step ();

            Display.getDefault().syncExec (new Runnable() {
                @Override
                public void run() {
                    if (scrollBar.isDisposed () == false) {
                        // With length 1000, start 0 and end 200, a step at 100 ms gives factor 1 -
                        // e^-1 ≈ 0.632 and selection 126; at 500 ms the factor is about 0.993,
                        // giving 198.
                        scrollBar.setSelection((int)(start + step * megaStep.step ((int) currentTime)));
                        Event event = new Event ();
                        // Listeners get a page event in the direction of travel, as if the user
                        // had paged the bar.
                        event.detail = step < 0 ? SWT.PAGE_UP : SWT.PAGE_DOWN;
                        scrollBar.notifyListeners (SWT.Selection, event);
                    } else {
                        done = true;
                    }
                }
            });

            // The step that passes length has already set the selection to exactly end, because
            // step() returns 1 once pos reaches length.
            if (currentTime > length) {
                currentTime = length;
                done = true;
            }
        }

        private class Step {
            private float step (int pos) {
                // The exponent is -10 times the elapsed fraction of length, so the curve is almost
                // flat well before length ends.
                float z = -10 / (float)length;
                float t = 1 - (float)Math.exp(pos * z);
                float posAdj = 0, factor = 1;
                if (pos < length) {
                    return posAdj + factor * t;
                }
                return 1;
            }
        }
    }
}

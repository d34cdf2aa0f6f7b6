/*
 * Animates a Slider's selection from its current value to a target over scrollDuration
 * milliseconds, in the same way as the scrollbar animation. initScroller stores an instance under
 * the "scroller" data key of a widget, and getScroller reads it back. scroll picks the slider for
 * the Axis, converts the position through Side, clamps it to the maximum, and starts a Scroller
 * stepper when the selection would change. Each doStep sets the selection on the UI thread through
 * syncExec and fires a Selection event.
 */
package com.lanrira.studio.tools.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides scrolling with animation
 */
public class SmoothSlider extends SmoothAction implements IScroller {

    /** The default scrolling duration in millis */
    protected static final int scrollDuration = 1000;

    /** The horizontal scrollbar for the scrollable, may be null. */
    Slider hScrollBar = null;

    /** The vertical scrollbar for the scrollable, may be null */
    Slider vScrollBar = null;

    public SmoothSlider(Slider hSb, Slider vSb)
    {
        hScrollBar = hSb;
        vScrollBar = vSb;
    }

    /**
     * Either slider may be null; scroll then ignores that axis.
     */
    public static IScroller initScroller (Widget widget, Slider hSb, Slider vSb) {
        IScroller result = new SmoothSlider(hSb, vSb);
        widget.setData("scroller", result);
        return result;
    }


    public static IScroller getScroller (Scrollable scrollableWidget) {
        return (IScroller) scrollableWidget.getData("scroller");
    }

    @Override
    public void scroll (final Axis axis, final Side side, final int position) {
        Slider s = axis.getSlider(hScrollBar, vScrollBar);
        if (s != null) {
            scroll (s, side.positionToSelection(position, s));
        }
    }

    private synchronized void scroll (Slider scrollBar, int newSelection) {
        int maxScroll = scrollBar.getMaximum ();
        // Integer.MAX_VALUE or any value above the slider's maximum becomes the maximum; smaller
        // values pass through unchanged.
        int scrollValue = (newSelection == Integer.MAX_VALUE   || newSelection > maxScroll ? maxScroll : newSelection);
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
        private Slider scrollBar = null;

        protected Scroller (final Slider sb, int start, int end, long lengthMilli) {
            super();
            this.start = start;
            step = end - start;
            length = lengthMilli;
            scrollBar = sb;
        }

        public Slider getScrollBar() {
            return scrollBar;
        }

        @Override
        public void doStep () {
            long time = System.currentTimeMillis();
            // The first doStep call starts the clock, since zero means not yet started.
            if (startTime == 0) {
                startTime = time;
            }
            currentTime = time - startTime;
            final Step megaStep = new Step ();

            Display.getDefault().syncExec (new Runnable() {
                @Override
                public void run() {
                    if (scrollBar.isDisposed () == false) {
                        // With length 1000, start 50 and end 10, step is -40; at 200 ms the factor
                        // is 1 - e^-2 ≈ 0.865, so 50 - 34.6 = 15.4 is cast down to 15.
                        scrollBar.setSelection((int)(start + step * megaStep.step ((int) currentTime)));
                        Event event = new Event ();
                        // A negative step means the slider moves down in value, reported as
                        // PAGE_UP; otherwise PAGE_DOWN.
                        event.detail = step < 0 ? SWT.PAGE_UP : SWT.PAGE_DOWN;
                        scrollBar.notifyListeners (SWT.Selection, event);
                    } else {
                        // A disposed slider ends the animation at once.
                        done = true;
                    }
                }
            });

            if (currentTime > length) {
                currentTime = length;
                // The step that passes length has already set the selection to end, so marking
                // done here leaves the slider exactly on target.
                done = true;
            }
        }

        private class Step {
            private float step (int pos) {
                float z = -10 / (float)length;
                float t = 1 - (float)Math.exp(pos * z);
                float posAdj = 0, factor = 1;
                // At or past length the factor is 1, which lands the selection exactly on end.
                if (pos < length) {
                    return posAdj + factor * t;
                }
                return 1;
            }
        }
    }
}

/*
 * Coalesces bursts of pane width changes into at most one pending UI-thread job per resizer. The
 * first request above the pane minimum schedules a ResizeRunnable, and requests arriving while it
 * is pending only overwrite its target width. The job keeps applying widths until it reaches the
 * latest one. The lock on the resizer guards the pending job, so each request either updates the
 * live job or starts a new one.
 */
package com.lanrira.studio.tools.navigator.view;

import org.eclipse.swt.graphics.Point;

public class NavigatorPaneResizer {

    private NavigatorPane pane = null;
    private ResizeRunnable runnable = null;

    NavigatorPaneResizer(NavigatorPane pane) {
        this.pane = pane;
    }

    public void resizePaneTo(int newWidth) {
        // Widths at or below PANE_MIN_SIZE are dropped without any layout.
        if (newWidth > NavigatorPane.PANE_MIN_SIZE) {
            synchronized (this) {
                if (runnable == null) {
                    runnable = new ResizeRunnable(newWidth);
                    pane.getDisplay().asyncExec(runnable);
                } else {
                    runnable.setNextWidth(newWidth);
                }
            }
        }
    }

    public void resizeLastPaneTo(int newWidth, Point cursorLocation) {
        if (newWidth > NavigatorPane.PANE_MIN_SIZE) {
            synchronized (this) {
                if (runnable == null) {
                    runnable = new ResizeRunnable(newWidth, cursorLocation);
                    pane.getDisplay().asyncExec(runnable);
                } else {
                    runnable.setNextWidth(newWidth);
                    // Attaching a cursor location to an already pending job makes it scroll to the
                    // end when it finishes, even if resizePaneTo started it.
                    runnable.cursorLocation = cursorLocation;
                }
            }
        }
    }

    private final class ResizeRunnable implements Runnable {

        /**
         * newWidth is the width being applied; nextWidth is the latest one requested and can be
         * raised while a layout runs.
         */
        private int newWidth = 0;
        private int nextWidth = 0;
        private Point cursorLocation = null;

        private ResizeRunnable(int newWidth) {
            this.newWidth = newWidth;
            this.nextWidth = newWidth;
        }

        public ResizeRunnable(int newWidth, Point cursorLocation) {
            this(newWidth);
            this.cursorLocation = cursorLocation;
        }

        public void run() {
            pane.setItemsWidth(newWidth);
            pane.getParent().pack();
            // Picks up a request that arrived during the layout and applies it straight away; for
            // example a job started at 300 that receives 320 during pack runs again with 320.
            if (newWidth != nextWidth) {
                newWidth = nextWidth;
                run();
                return;
            }
            // The check is repeated under the lock; a late change is rescheduled rather than laid
            // out while holding the lock. Clearing runnable only here means a racing request
            // either updates this job or creates a new one.
            synchronized (NavigatorPaneResizer.this) {
                if (newWidth != nextWidth) {
                    newWidth = nextWidth;
                    pane.getDisplay().asyncExec(this);
                    return;
                }
                // Only the presence of a cursor location matters; its coordinates are not read.
                if (cursorLocation != null) {
                    pane.getNavigatorComposite().scrollToMax();
                }
                NavigatorPaneResizer.this.runnable = null;
            }
        }

        public void setNextWidth(int nextWidth) {
            this.nextWidth = nextWidth;
        }
    }
}

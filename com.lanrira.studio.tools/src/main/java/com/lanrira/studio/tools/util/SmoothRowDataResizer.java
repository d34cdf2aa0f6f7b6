/*
 * Sets a control's RowData width to a requested size, then resizes the parent composite to its
 * preferred size. initResizer attaches an instance to the control under the "scroller" data key,
 * and getResizer reads it back. resizeHorizontal hands a RowDataWidthResizer to the inherited
 * runStepper when the ResizeMode asks for a change, and the stepper writes the width on the UI
 * thread through asyncExec.
 */
package com.lanrira.studio.tools.util;

import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SmoothRowDataResizer extends SmoothAction implements IResizer {

	private Control control = null;

	public SmoothRowDataResizer (Control control) {
		this.control = control;
	}

	public static SmoothRowDataResizer initResizer (Control control) {
		SmoothRowDataResizer result = new SmoothRowDataResizer(control);
		// The key is the same one SmoothScroller uses, so whichever init call runs last on a
		// control is what getResizer returns.
		control.setData("scroller", result);
		return result;
	}

	public static IResizer getResizer (Control control) {
		return (IResizer) control.getData("scroller");
	}

	@Override
	public synchronized void resizeHorizontal (int newSize, ResizeMode resizeMode) {
		if (control.isDisposed() == false) {
			// The control's layout data must be a RowData, or this cast throws.
			RowData rowData = (RowData) control.getLayoutData();
			if (resizeMode.requiresResize(rowData.width, newSize)) {
				runStepper (new RowDataWidthResizer(rowData, newSize));
			}
		}
	}

	private class RowDataWidthResizer extends SmoothActionStepper {
		private RowData rowData = null;
		private Composite composite = null;
		private int newSize = 0;
		private float increment = 0;
		private final static int numSteps = 1;

		private RowDataWidthResizer (RowData rowData, int newSize) {
			super();
			this.rowData = rowData;
			if (control.getParent() instanceof Composite) {
				this.composite = control.getParent();
			}
			this.newSize = newSize;
			// With a single step the increment is the whole difference: width 100 and newSize 160
			// give 60.
			this.increment = (newSize - rowData.width) / numSteps;
			// A zero difference marks the stepper done before any step runs.
			this.done = increment == 0;
		}

		@Override
		public void doStep () {
			composite.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run () {
					if (control.isDisposed() == false) {
						rowData.width += increment;
						if (increment > 0) {
							// Continuing the example, the width is already 160 after the add, so
							// 160 + 60 >= 160 makes done true on the first step.
							done = rowData.width + increment >= newSize;
						} else {
							done = rowData.width + increment <= newSize;
						}

						if (done) {
							rowData.width = newSize;
						}

						if (composite != null) {
							// Passing -1 for both hints asks the parent for its preferred size, so
							// it grows or shrinks to fit the new width.
							composite.setSize(composite.computeSize(-1, -1));
						}
					} else {
						done = true;
					}
				}
			});
		}
	}
}

// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.IZoomableWorkbenchPart, written from the callers in 005_tools.
package org.eclipse.zest.core.viewers;

/**
 * A workbench part whose viewer can be zoomed (see ZoomContributionViewItem).
 */
public interface IZoomableWorkbenchPart {
	public AbstractZoomableViewer getZoomableViewer();
}

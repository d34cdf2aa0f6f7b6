// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.IZoomableWorkbenchPart, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.viewers;

/**
 * A workbench part whose viewer can be zoomed (see ZoomContributionViewItem).
 */
public interface IZoomableWorkbenchPart {
	public AbstractZoomableViewer getZoomableViewer();
}

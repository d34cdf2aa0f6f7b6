// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.AbstractZoomableViewer, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.zest.core.viewers.internal.ZoomManager;

/**
 * A viewer whose control can be zoomed through a ZoomManager.
 */
public abstract class AbstractZoomableViewer extends ContentViewer {
	public abstract ZoomManager getZoomManager();
}

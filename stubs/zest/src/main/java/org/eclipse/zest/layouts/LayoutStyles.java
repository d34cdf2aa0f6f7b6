// Stand-in for Zest 1.x: org.eclipse.zest.layouts.LayoutStyles, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts;

/**
 * Style bits of a layout algorithm.
 */
public interface LayoutStyles {
	public static final int NONE = 0;
	/** The layout moves nodes but keeps their sizes. */
	public static final int NO_LAYOUT_NODE_RESIZING = 1;
}

// Stand-in for Zest 1.x: org.eclipse.zest.core.widgets.ZestStyles, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.widgets;

/**
 * Style bits of graph items.
 */
public final class ZestStyles {
	public static final int NONE = 0;
	/** Connections are drawn with an arrow head at their destination. */
	public static final int CONNECTIONS_DIRECTED = 2;

	private ZestStyles() {
	}
}

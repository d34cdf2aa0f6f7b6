// Stand-in for Zest 1.x: org.eclipse.zest.layouts.LayoutAlgorithm, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts;

import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Positions the given nodes within the given bounds. The results are left in each node's current
 * location (InternalNode.getCurrentX/Y).
 */
public interface LayoutAlgorithm {
	public void applyLayout(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider,
			double x, double y, double width, double height);
}

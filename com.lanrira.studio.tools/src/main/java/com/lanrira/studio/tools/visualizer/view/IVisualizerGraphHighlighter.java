/*
 * Highlights the connections of a selected node and clears all highlighting.
 */
package com.lanrira.studio.tools.visualizer.view;

import org.eclipse.zest.core.widgets.GraphNode;

public interface IVisualizerGraphHighlighter 
{
	public void unhighlightAll();
	public void highlightNodeConnections(GraphNode selectedNode);
}

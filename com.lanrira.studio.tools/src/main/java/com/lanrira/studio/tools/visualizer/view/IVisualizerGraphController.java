/*
 * Maps navigator objects to graph nodes and connections; the action handler uses it to create,
 * look up and clear nodes and to read and set each node's expanded flag.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public interface IVisualizerGraphController 
{
	public GraphNode createNode(IObjectAdapter object);
	public GraphConnection createConnection(GraphNode src, GraphNode dest, IObjectAdapter addedObject);
	public IObjectAdapter getObjectAdapter(GraphNode node);
	public boolean isNodeExpanded(GraphNode graphNode);
	public void setNodeExpanded(GraphNode graphNode, boolean expanded);
	public void clearGraph();
	public GraphNode findNodeForObject(IObjectAdapter object);
}

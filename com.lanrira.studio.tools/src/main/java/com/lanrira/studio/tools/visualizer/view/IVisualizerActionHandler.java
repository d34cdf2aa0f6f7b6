/*
 * Public operations of the visualizer graph, implemented by VisualizerActionHandler: setting or
 * rebuilding contents, expanding nodes, highlighting and focusing the selection, undo and redo
 * with their labels, an enable gate, and change listeners.
 */
package com.lanrira.studio.tools.visualizer.view;

import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import java.util.List;

import org.eclipse.zest.core.widgets.GraphNode;

public interface IVisualizerActionHandler 
{
	public void setGraphContents(List<INavigatorObject> objects);
	public void expandNode(GraphNode node);
	public void refreshSelectionHighlight();
	public void focusOnSelection();
	public void setEnabled(boolean b);
	public void refreshGraphContents();
	public String getUndoActionName();
	public String getRedoActionName();
	public void undo();
	public void redo();
	public boolean isEnabled();
	public void addListener(IVisualizerGraphListener listener);
}

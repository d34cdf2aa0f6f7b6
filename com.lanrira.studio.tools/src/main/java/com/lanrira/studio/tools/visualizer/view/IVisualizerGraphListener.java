/*
 * Receives the graph's node count after its contents change.
 */
package com.lanrira.studio.tools.visualizer.view;

public interface IVisualizerGraphListener 
{
	public void graphModified(int nodesCount);
}

/*
 * Zest graph that clears the fish-eye layer before each layout, runs an optional callback after
 * it, and maps control coordinates to graph items.
 */
package com.lanrira.studio.tools.visualizer.view;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphItem;

public class VisualizerGraph extends Graph {
	
	private Runnable postLayoutListener = null;
	
	public VisualizerGraph(Composite parent, int style)
	{
		super(parent, style);
	}

	public void setPostLayoutListener(Runnable postLayoutListener)
	{
		this.postLayoutListener  = postLayoutListener;
	}
	
	@Override
	protected void applyLayoutInternal()
	{
		this.fishEyeLayer.removeAll();
		super.applyLayoutInternal();
		// The callback runs after every internal layout; the action handler uses it to refit the
		// page zoom.
		if (postLayoutListener != null) postLayoutListener.run();
	}
	
	/**
	 * Translates control coordinates into the root layer's coordinate space before hit-testing;
	 * returns null when no figure or graph item is at that point.
	 */
	public GraphItem getItemAt(int x, int y)
	{
		GraphItem result = null;
		
		Point point = new Point(x, y);
		getRootLayer().translateToRelative(point);
		IFigure figureAtPoint = getFigureAt(point.x, point.y);
		if (figureAtPoint != null) result = getGraphItem(figureAtPoint);
		
		return result;
	}
}

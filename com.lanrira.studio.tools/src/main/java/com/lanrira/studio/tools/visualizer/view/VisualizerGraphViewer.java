package com.lanrira.studio.tools.visualizer.view;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.zest.core.viewers.GraphViewer;

/**
 * Graph viewer that replaces the default graph control with a VisualizerGraph.
 * 
 * hookControl only hooks the control once the replacement graph is in place.
 */
public class VisualizerGraphViewer extends GraphViewer {

	public VisualizerGraphViewer(Composite composite, int style) {
		super(composite, style);

		// The superclass constructor built a default graph. Dispose it so only the replacement
		// remains.
		graph.dispose();
		graph = new VisualizerGraph(composite, style);
		hookControl(graph);
	}

	@Override
	public VisualizerGraph getGraphControl() {
		return (VisualizerGraph) super.getGraphControl();
	}

	@Override
	protected void hookControl(Control control) {
		// Skips the hook attempted during the superclass constructor, so hooking happens once, on
		// the replacement.
		if (graph instanceof VisualizerGraph) {
			super.hookControl(control);
		}
	}
}

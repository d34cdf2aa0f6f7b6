/*
 * Recolors a node's outgoing connections and their destination nodes. Each recolored item is
 * remembered in one of two lists, so unhighlightAll can restore the plain colors and then empty
 * the lists.
 */
package com.lanrira.studio.tools.visualizer.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public class VisualizerGraphHighlighter implements IVisualizerGraphHighlighter {
	private final VisualizerGraph graphControl;
	
	private List<GraphNode> highlightedNodes = null;
	private List<GraphConnection> highlightedConnections = null;
	
	public VisualizerGraphHighlighter(VisualizerGraph graphControl) {
		this.graphControl = graphControl;
		
		highlightedNodes = new ArrayList<GraphNode>();
		highlightedConnections = new ArrayList<GraphConnection>();
	}
	
	@Override
	public void unhighlightAll() {
		doUnhighlightConnections();
		doUnhighlightConnectedNodes();
	}

	@Override
	public void highlightNodeConnections(GraphNode node) {
		// Only outgoing connections are followed; incoming ones and their source nodes stay
		// unchanged.
		List<GraphConnection> targetConnections = node.getSourceConnections();
		
		for (GraphConnection outboundConnection : targetConnections) {
			doHighlightConnectedNode(outboundConnection.getDestination());
			doHighlightConnection(outboundConnection);
		}
	}

	private void doHighlightConnection(GraphConnection connection) {
		// Connections that are disposed or already in the widget's own highlighted state are left
		// alone and not recorded.
		if (!connection.isDisposed() && !connection.isHighlighted()) {
			connection.setLineColor(ColorConstants.darkGray);
			
			highlightedConnections.add(connection);
		}
	}

	private void doUnhighlightConnections() {
		for (GraphConnection node : highlightedConnections) {
			// The same checks apply on restore, since an item may have been disposed or selected
			// after it was recorded.
			if (!node.isDisposed() && !node.isHighlighted()) {
				node.setLineColor(ColorConstants.lightGray);
			}
		}
		
		highlightedConnections.clear();
	}

	private void doHighlightConnectedNode(GraphNode node) {
		// Selected nodes keep their selection look and are not tracked.
		if (!node.isDisposed() && !node.isSelected()) {
			node.setBackgroundColor(graphControl.HIGHLIGHT_ADJACENT_COLOR);
			
			highlightedNodes.add(node);
		}
	}

	private void doUnhighlightConnectedNodes() {
		for (GraphNode node : highlightedNodes) {
			if (!node.isDisposed() && !node.isSelected()) {
				node.setBackgroundColor(graphControl.LIGHT_BLUE);
			}
		}
		
		highlightedNodes.clear();
	}
}

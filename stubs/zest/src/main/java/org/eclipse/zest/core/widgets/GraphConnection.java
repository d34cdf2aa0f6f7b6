// Stand-in for Zest 1.x: org.eclipse.zest.core.widgets.GraphConnection, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.graphics.Color;

/**
 * A line from a source node to a destination node, with a (possibly multi-line) label at its
 * middle. A connection is highlighted while it is selected.
 */
public class GraphConnection extends GraphItem {
	private final Graph graph;
	private final GraphNode source;
	private final GraphNode destination;
	private final PolylineConnection figure;
	private final Label label;
	private PolygonDecoration arrow = null;
	private Color lineColor = ColorConstants.lightGray;

	public GraphConnection(Graph graph, int style, GraphNode source, GraphNode destination) {
		this.graph = graph;
		this.source = source;
		this.destination = destination;
		figure = new PolylineConnection();
		figure.setSourceAnchor(new ChopboxAnchor(source.getFigure()));
		figure.setTargetAnchor(new ChopboxAnchor(destination.getFigure()));
		if (((style | graph.getConnectionStyle()) & ZestStyles.CONNECTIONS_DIRECTED) != 0) {
			arrow = new PolygonDecoration();
			figure.setTargetDecoration(arrow);
		}
		label = new Label();
		label.setForegroundColor(ColorConstants.black);
		figure.add(label, new MidpointLocator(figure, 0));
		refreshColors();
		source.getSourceConnections().add(this);
		destination.getTargetConnections().add(this);
		graph.addConnection(this);
	}

	public GraphNode getSource() {
		return source;
	}

	public GraphNode getDestination() {
		return destination;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (label != null) {
			label.setText(getText());
		}
	}

	public boolean isHighlighted() {
		return graph.getSelection().contains(this);
	}

	/** The colour shown while the connection is not highlighted. */
	public void setLineColor(Color color) {
		lineColor = color;
		refreshColors();
	}

	@Override
	public IFigure getFigure() {
		return figure;
	}

	/** The label drawn at the middle of the line. */
	IFigure getLabel() {
		return label;
	}

	@Override
	void refreshColors() {
		boolean highlighted = isHighlighted();
		Color color = highlighted ? graph.HIGHLIGHT_CONNECTION_COLOR : lineColor;
		figure.setForegroundColor(color);
		if (arrow != null) arrow.setBackgroundColor(color);
		figure.setLineWidth(highlighted ? 2 : 1);
	}

	@Override
	protected void release() {
		source.getSourceConnections().remove(this);
		destination.getTargetConnections().remove(this);
		graph.removeConnection(this);
	}
}

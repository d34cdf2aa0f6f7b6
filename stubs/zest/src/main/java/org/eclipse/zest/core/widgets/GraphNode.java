// Stand-in for Zest 1.x: org.eclipse.zest.core.widgets.GraphNode, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * A node of a Graph, drawn as a box with an image and a label. New nodes are placed at 0,0 until a
 * layout or setLocation moves them.
 */
public class GraphNode extends GraphItem {
	private final Graph graph;
	private final Label figure;
	private final List<GraphConnection> sourceConnections = new ArrayList<GraphConnection>();
	private final List<GraphConnection> targetConnections = new ArrayList<GraphConnection>();
	private Color backgroundColor;

	/** The style bits are not used by this stand-in. */
	public GraphNode(Graph graph, int style, String text, Image image) {
		this.graph = graph;
		this.backgroundColor = graph.LIGHT_BLUE;
		figure = new Label(text, image);
		figure.setOpaque(true);
		figure.setForegroundColor(ColorConstants.black);
		figure.setBorder(new CompoundBorder(new LineBorder(ColorConstants.gray), new MarginBorder(2, 4, 2, 4)));
		// The figure takes the canvas font once it is on the node layer, so it is sized afterwards.
		graph.addNode(this);
		setText(text);
		figure.setBounds(new Rectangle(new Point(0, 0), figure.getPreferredSize()));
		refreshColors();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (figure != null) {
			figure.setText(getText());
			figure.setSize(figure.getPreferredSize());
		}
	}

	/** Connections that start at this node (the live list). */
	public List<GraphConnection> getSourceConnections() {
		return sourceConnections;
	}

	/** Connections that end at this node (the live list). */
	public List<GraphConnection> getTargetConnections() {
		return targetConnections;
	}

	/** Top-left corner, in the graph's unscaled coordinates; a copy. */
	public Point getLocation() {
		return figure.getBounds().getTopLeft();
	}

	public void setLocation(double x, double y) {
		figure.setLocation(new Point((int) Math.round(x), (int) Math.round(y)));
	}

	public Dimension getSize() {
		return figure.getSize();
	}

	public boolean isSelected() {
		return graph.getSelection().contains(this);
	}

	/** The colour shown while the node is not selected. */
	public void setBackgroundColor(Color color) {
		backgroundColor = color;
		refreshColors();
	}

	@Override
	public IFigure getFigure() {
		return figure;
	}

	@Override
	void refreshColors() {
		figure.setBackgroundColor(isSelected() ? graph.HIGHLIGHT_COLOR : backgroundColor);
	}

	@Override
	protected void release() {
		List<GraphConnection> connections = new ArrayList<GraphConnection>(sourceConnections);
		connections.addAll(targetConnections);
		for (GraphConnection connection : connections) {
			connection.dispose();
		}
		graph.removeNode(this);
	}
}

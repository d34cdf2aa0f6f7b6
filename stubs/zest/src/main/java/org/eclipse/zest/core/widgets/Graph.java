// Stand-in for Zest 1.x: org.eclipse.zest.core.widgets.Graph, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * A Draw2D canvas that shows nodes and connections. The root layer (scalable, for zooming) holds a
 * connection layer, a node layer and, on top, the fisheye layer. A left click selects the item
 * under the mouse (Ctrl toggles it) and notifies the selection listeners; setSelection does not
 * notify them.
 * 
 * applyLayout is asynchronous: the layout runs later on the UI thread, once the canvas has a size.
 */
public class Graph extends FigureCanvas {
	private static final int LAYOUT_MARGIN = 10;

	/** Default node colour. */
	public Color LIGHT_BLUE;
	/** Colour of selected nodes. */
	public Color HIGHLIGHT_COLOR;
	/** Colour callers give to the neighbours of selected nodes. */
	public Color HIGHLIGHT_ADJACENT_COLOR;
	/** Line colour of selected (highlighted) connections. */
	public Color HIGHLIGHT_CONNECTION_COLOR;

	private final ScalableFreeformLayeredPane rootLayer;
	private final FreeformLayer connectionLayer;
	private final FreeformLayer nodeLayer;
	/** Top layer for transient figures drawn over the nodes. */
	protected final FreeformLayer fishEyeLayer;

	private final List<GraphNode> nodes = new ArrayList<GraphNode>();
	private final List<GraphConnection> connections = new ArrayList<GraphConnection>();
	private final List<GraphItem> selection = new ArrayList<GraphItem>();
	private final Map<IFigure, GraphItem> figureToItem = new HashMap<IFigure, GraphItem>();
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	private LayoutAlgorithm layoutAlgorithm = null;
	private int connectionStyle = ZestStyles.NONE;
	private boolean layoutPending = false;

	public Graph(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		LIGHT_BLUE = new Color(getDisplay(), 216, 228, 248);
		HIGHLIGHT_COLOR = new Color(getDisplay(), 255, 255, 135);
		HIGHLIGHT_ADJACENT_COLOR = new Color(getDisplay(), 255, 200, 120);
		HIGHLIGHT_CONNECTION_COLOR = ColorConstants.blue;
		setBackground(ColorConstants.white);

		rootLayer = new ScalableFreeformLayeredPane();
		connectionLayer = new ConnectionLayer();
		nodeLayer = new FreeformLayer();
		fishEyeLayer = new FreeformLayer();
		rootLayer.add(connectionLayer);
		rootLayer.add(nodeLayer);
		rootLayer.add(fishEyeLayer);
		setViewport(new FreeformViewport());
		setContents(rootLayer);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (e.button == 1) handleClick(e.x, e.y, (e.stateMask & SWT.MOD1) != 0);
			}
		});
		addListener(SWT.Resize, new org.eclipse.swt.widgets.Listener() {
			@Override
			public void handleEvent(Event event) {
				runPendingLayout();
			}
		});
	}

	/** The scalable layer that holds all graph figures. */
	public ScalableFigure getRootLayer() {
		return rootLayer;
	}

	/** All nodes, in creation order (the live list: disposing a node removes it). */
	public List<GraphNode> getNodes() {
		return nodes;
	}

	/** All connections, in creation order (the live list). */
	public List<GraphConnection> getConnections() {
		return connections;
	}

	/** The selected items (the live list). */
	public List<GraphItem> getSelection() {
		return selection;
	}

	/** Replaces the selection; null or an empty array clears it. Listeners are not notified. */
	public void setSelection(GraphItem[] items) {
		List<GraphItem> previous = new ArrayList<GraphItem>(selection);
		selection.clear();
		if (items != null) {
			for (GraphItem item : items) {
				if (item != null && !item.isDisposed() && !selection.contains(item)) selection.add(item);
			}
		}
		for (GraphItem item : previous) item.refreshColors();
		for (GraphItem item : selection) item.refreshColors();
	}

	public void addSelectionListener(SelectionListener listener) {
		if (!selectionListeners.contains(listener)) selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	public int getConnectionStyle() {
		return connectionStyle;
	}

	/** Style bits (ZestStyles) applied to connections created afterwards. */
	public void setConnectionStyle(int connectionStyle) {
		this.connectionStyle = connectionStyle;
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyLayout) {
		this.layoutAlgorithm = algorithm;
		if (applyLayout) applyLayout();
	}

	/**
	 * Requests a layout pass. It runs later on the UI thread through applyLayoutInternal; while the
	 * canvas has no size it waits for the first resize.
	 */
	public void applyLayout() {
		if (layoutPending) return;
		layoutPending = true;
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				runPendingLayout();
			}
		});
	}

	private void runPendingLayout() {
		if (!layoutPending || isDisposed()) return;
		Rectangle area = getClientArea();
		if (area.width <= 0 || area.height <= 0) return;
		layoutPending = false;
		applyLayoutInternal();
	}

	/**
	 * Runs the layout algorithm on all nodes within the visible area (in unscaled coordinates) and
	 * moves the nodes to the computed locations.
	 */
	protected void applyLayoutInternal() {
		if (layoutAlgorithm == null) return;
		Map<GraphNode, InternalNode> internalNodes = new HashMap<GraphNode, InternalNode>();
		InternalNode[] entities = new InternalNode[nodes.size()];
		for (int i = 0; i < entities.length; i++) {
			GraphNode node = nodes.get(i);
			Point location = node.getLocation();
			Dimension size = node.getSize();
			entities[i] = new InternalNode(node, location.x, location.y, size.width, size.height);
			internalNodes.put(node, entities[i]);
		}
		List<InternalRelationship> relationships = new ArrayList<InternalRelationship>();
		for (GraphConnection connection : connections) {
			InternalNode source = internalNodes.get(connection.getSource());
			InternalNode destination = internalNodes.get(connection.getDestination());
			if (source != null && destination != null) relationships.add(new InternalRelationship(source, destination));
		}
		Rectangle area = getClientArea();
		double scale = rootLayer.getScale();
		layoutAlgorithm.applyLayout(entities, relationships.toArray(new InternalRelationship[relationships.size()]),
				LAYOUT_MARGIN, LAYOUT_MARGIN, Math.max(0, area.width / scale - 2 * LAYOUT_MARGIN),
				Math.max(0, area.height / scale - 2 * LAYOUT_MARGIN));
		for (InternalNode entity : entities) {
			((GraphNode) entity.getLayoutEntity()).setLocation(entity.getCurrentX(), entity.getCurrentY());
		}
	}

	/**
	 * The topmost node figure, else connection figure, at x,y; null if none. x and y are relative
	 * to the root layer (as given by getRootLayer().translateToRelative), that is, before its
	 * zoom scale is undone.
	 */
	public IFigure getFigureAt(int x, int y) {
		Point point = new Point(x, y);
		rootLayer.translateFromParent(point);
		for (int i = nodes.size() - 1; i >= 0; i--) {
			IFigure figure = nodes.get(i).getFigure();
			if (figure.containsPoint(point)) return figure;
		}
		for (int i = connections.size() - 1; i >= 0; i--) {
			GraphConnection connection = connections.get(i);
			if (connection.getFigure().containsPoint(point) || connection.getLabel().containsPoint(point)) {
				return connection.getFigure();
			}
		}
		return null;
	}

	/** The item drawn by the figure or by one of its ancestors; null if none. */
	public GraphItem getGraphItem(IFigure figure) {
		for (IFigure current = figure; current != null; current = current.getParent()) {
			GraphItem item = figureToItem.get(current);
			if (item != null) return item;
		}
		return null;
	}

	private void handleClick(int x, int y, boolean toggle) {
		Point point = new Point(x, y);
		rootLayer.translateToRelative(point);
		IFigure figure = getFigureAt(point.x, point.y);
		GraphItem item = figure == null ? null : getGraphItem(figure);

		List<GraphItem> newSelection = new ArrayList<GraphItem>(toggle ? selection : new ArrayList<GraphItem>());
		if (item != null) {
			if (toggle && newSelection.contains(item)) newSelection.remove(item);
			else if (!newSelection.contains(item)) newSelection.add(item);
		}
		if (newSelection.equals(selection)) return;
		setSelection(newSelection.toArray(new GraphItem[newSelection.size()]));

		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.type = SWT.Selection;
		event.data = item;
		event.x = x;
		event.y = y;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(selectionListeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	void addNode(GraphNode node) {
		nodes.add(node);
		figureToItem.put(node.getFigure(), node);
		nodeLayer.add(node.getFigure());
	}

	void removeNode(GraphNode node) {
		nodes.remove(node);
		removeItem(node, nodeLayer);
	}

	void addConnection(GraphConnection connection) {
		connections.add(connection);
		figureToItem.put(connection.getFigure(), connection);
		connectionLayer.add(connection.getFigure());
	}

	void removeConnection(GraphConnection connection) {
		connections.remove(connection);
		removeItem(connection, connectionLayer);
	}

	private void removeItem(GraphItem item, IFigure layer) {
		selection.remove(item);
		figureToItem.remove(item.getFigure());
		if (item.getFigure().getParent() == layer) layer.remove(item.getFigure());
	}
}

// Stand-in for Zest 1.x: org.eclipse.zest.core.viewers.GraphViewer, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.zest.core.viewers.internal.ZoomManager;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Viewer on a Graph control. Items are created on the control directly (no content provider); the
 * viewer's selection is a structured selection of the selected GraphItems.
 * 
 * The constructor creates the Graph in the protected field graph and hooks it; a subclass may
 * replace the control and hook the replacement.
 */
public class GraphViewer extends AbstractZoomableViewer {
	protected Graph graph;

	private ZoomManager zoomManager = null;
	private Graph zoomedGraph = null;

	public GraphViewer(Composite composite, int style) {
		graph = new Graph(composite, style);
		hookControl(graph);
	}

	@Override
	protected void hookControl(Control control) {
		super.hookControl(control);
		((Graph) control).addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fireSelectionChanged(new SelectionChangedEvent(GraphViewer.this, getSelection()));
			}
		});
	}

	public Graph getGraphControl() {
		return graph;
	}

	@Override
	public Control getControl() {
		return graph;
	}

	/** The zoom manager of the current graph control. */
	@Override
	public ZoomManager getZoomManager() {
		if (zoomManager == null || zoomedGraph != graph) {
			zoomManager = new ZoomManager(graph.getRootLayer(), graph.getViewport());
			zoomedGraph = graph;
		}
		return zoomManager;
	}

	public void setConnectionStyle(int connectionStyle) {
		graph.setConnectionStyle(connectionStyle);
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
		graph.setLayoutAlgorithm(algorithm, false);
	}

	@Override
	public ISelection getSelection() {
		return new StructuredSelection(new ArrayList<GraphItem>(graph.getSelection()));
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		List<GraphItem> items = new ArrayList<GraphItem>();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				if (element instanceof GraphItem) items.add((GraphItem) element);
			}
		}
		graph.setSelection(items.toArray(new GraphItem[items.size()]));
	}

	@Override
	public void refresh() {
		graph.redraw();
	}
}

// Stand-in for Zest 1.x: org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.DisplayIndependentRectangle;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Simple horizontal tree layout: roots on the left, each level of children in the next column to
 * the right, leaves one per row and a parent centred on its children.
 * 
 * A pass runs: tree building, internal placement, defaultFitWithinBounds (internal coordinates
 * scaled into the bounds, node sizes kept), updateLayoutLocations (internal coordinates become the
 * current locations), postLayoutAlgorithm.
 */
public class HorizontalTreeLayoutAlgorithm implements LayoutAlgorithm {
	private static final double GAP = 20;

	@SuppressWarnings("rawtypes")
	private List[] childrenList = new List[0];
	// The tree of the current pass: entities, depth of each, roots in order; next free row.
	private InternalNode[] entities = new InternalNode[0];
	private int[] depth = new int[0];
	private List<Integer> roots = new ArrayList<Integer>();
	private double nextRow;

	public HorizontalTreeLayoutAlgorithm(int styles) {
		// Nodes are never resized, so the style bits (LayoutStyles) change nothing here.
	}

	@Override
	public void applyLayout(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider,
			double x, double y, double width, double height) {
		buildTree(entitiesToLayout, relationshipsToConsider);
		placeInternal(entitiesToLayout);
		defaultFitWithinBounds(entitiesToLayout, relationshipsToConsider, new DisplayIndependentRectangle(x, y, width, height));
		updateLayoutLocations(entitiesToLayout);
		postLayoutAlgorithm(entitiesToLayout, relationshipsToConsider);
	}

	/**
	 * The children of each node in the last tree built, indexed in the order of the entities passed
	 * to the layout; each element is a List of InternalNode.
	 */
	@SuppressWarnings("rawtypes")
	protected List[] getChildrenList() {
		return childrenList;
	}

	/** Called at the end of every layout pass. */
	protected void postLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider) {
	}

	/** Moves every node to its internal location. */
	protected void updateLayoutLocations(InternalNode[] entitiesToLayout) {
		for (InternalNode node : entitiesToLayout) {
			node.setLocation(node.getInternalX(), node.getInternalY());
		}
	}

	/**
	 * Scales the internal locations so that all nodes, with their sizes unchanged, lie within the
	 * bounds. A single column or row is centred.
	 */
	protected void defaultFitWithinBounds(InternalNode[] entitiesToLayout, InternalRelationship[] relationships,
			DisplayIndependentRectangle realBounds) {
		if (entitiesToLayout.length == 0) return;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double maxWidth = 0, maxHeight = 0;
		for (InternalNode node : entitiesToLayout) {
			minX = Math.min(minX, node.getInternalX());
			maxX = Math.max(maxX, node.getInternalX());
			minY = Math.min(minY, node.getInternalY());
			maxY = Math.max(maxY, node.getInternalY());
			maxWidth = Math.max(maxWidth, node.getInternalWidth());
			maxHeight = Math.max(maxHeight, node.getInternalHeight());
		}
		double availableWidth = Math.max(0, realBounds.width - maxWidth);
		double availableHeight = Math.max(0, realBounds.height - maxHeight);
		for (InternalNode node : entitiesToLayout) {
			double newX = fit(node.getInternalX(), minX, maxX, realBounds.x, availableWidth);
			double newY = fit(node.getInternalY(), minY, maxY, realBounds.y, availableHeight);
			node.setInternalLocation(newX, newY);
		}
	}

	private static double fit(double value, double min, double max, double start, double available) {
		if (max - min <= 0) return start + available / 2;
		return start + (value - min) / (max - min) * available;
	}

	/**
	 * Builds the tree breadth first along the relationships (source to destination). Nodes that no
	 * relationship reaches are roots; so is the first unreached node of a cycle.
	 */
	@SuppressWarnings("unchecked")
	private void buildTree(InternalNode[] entities, InternalRelationship[] relationships) {
		int count = entities.length;
		List<Integer>[] outgoing = new List[count];
		boolean[] hasIncoming = new boolean[count];
		childrenList = new List[count];
		for (int i = 0; i < count; i++) {
			outgoing[i] = new ArrayList<Integer>();
			childrenList[i] = new ArrayList<InternalNode>();
		}
		for (InternalRelationship relationship : relationships) {
			int source = indexOf(entities, relationship.getSource());
			int destination = indexOf(entities, relationship.getDestination());
			if (source < 0 || destination < 0 || source == destination) continue;
			outgoing[source].add(destination);
			hasIncoming[destination] = true;
		}
		depth = new int[count];
		roots = new ArrayList<Integer>();
		boolean[] reached = new boolean[count];
		for (int pass = 0; pass < 2; pass++) {
			for (int root = 0; root < count; root++) {
				// First pass: nodes without incoming relationships; second pass: whatever is left.
				if (reached[root] || (pass == 0 && hasIncoming[root])) continue;
				reached[root] = true;
				roots.add(root);
				LinkedList<Integer> queue = new LinkedList<Integer>();
				queue.add(root);
				while (!queue.isEmpty()) {
					int current = queue.removeFirst();
					for (int child : outgoing[current]) {
						if (!reached[child]) {
							reached[child] = true;
							depth[child] = depth[current] + 1;
							childrenList[current].add(entities[child]);
							queue.add(child);
						}
					}
				}
			}
		}
		this.entities = entities;
	}

	/**
	 * Internal x: columns by depth, each as wide as its widest node plus a gap. Internal y: leaves
	 * on consecutive rows, parents centred on their children.
	 */
	private void placeInternal(InternalNode[] nodes) {
		double[] columnX = new double[nodes.length + 1];
		double rowHeight = 0;
		for (int i = 0; i < nodes.length; i++) {
			columnX[depth[i] + 1] = Math.max(columnX[depth[i] + 1], nodes[i].getWidthInLayout() + GAP);
			rowHeight = Math.max(rowHeight, nodes[i].getHeightInLayout() + GAP);
		}
		for (int i = 1; i < columnX.length; i++) {
			columnX[i] += columnX[i - 1];
		}
		nextRow = 0;
		for (int root : roots) {
			placeSubtree(root, columnX, rowHeight);
		}
	}

	private double placeSubtree(int index, double[] columnX, double rowHeight) {
		InternalNode node = entities[index];
		List<?> children = childrenList[index];
		double y;
		if (children.isEmpty()) {
			y = nextRow;
			nextRow += rowHeight;
		} else {
			double first = 0, last = 0;
			for (int i = 0; i < children.size(); i++) {
				double childY = placeSubtree(indexOf(entities, (InternalNode) children.get(i)), columnX, rowHeight);
				if (i == 0) first = childY;
				last = childY;
			}
			y = (first + last) / 2;
		}
		node.setInternalLocation(columnX[depth[index]], y);
		node.setInternalSize(node.getWidthInLayout(), node.getHeightInLayout());
		return y;
	}

	private static int indexOf(InternalNode[] entities, InternalNode node) {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == node) return i;
		}
		return -1;
	}
}

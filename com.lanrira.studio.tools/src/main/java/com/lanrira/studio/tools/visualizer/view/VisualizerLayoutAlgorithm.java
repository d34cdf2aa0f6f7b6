package com.lanrira.studio.tools.visualizer.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.DisplayIndependentRectangle;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * Horizontal tree layout that afterwards pushes overlapping nodes down and rescales the bounds
 * toward preferred parent-child distances.
 */
public class VisualizerLayoutAlgorithm extends HorizontalTreeLayoutAlgorithm {
	private final transient Log logger = LogFactory.getLog(getClass());
	
	private double verticalGap = 5.0;
	private double preferredMinDistance = 50;
	private double preferredAvgDistance = 250;
	private Runnable postLayoutListener = null;
	
	public VisualizerLayoutAlgorithm(int styles) {
		super(styles);
	}
	
	public void setVerticalGap(double verticalGap) {
		this.verticalGap = verticalGap;
	}	

	public void setPreferredMinDistance(double preferredMinDistance) {
		this.preferredMinDistance = preferredMinDistance;
	}	
	
	public void setPreferredAvgDistance(double preferredAvgDistance) {
		this.preferredAvgDistance = preferredAvgDistance;
	}	

	public void setPostLayoutListener(Runnable postLayoutListener) {
		this.postLayoutListener = postLayoutListener;
	}

	@Override
	protected void postLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider) {
		super.postLayoutAlgorithm(entitiesToLayout, relationshipsToConsider);
		
		if (postLayoutListener != null) {
			postLayoutListener.run();
		}
	}
	
	@Override
	protected void updateLayoutLocations(InternalNode[] entitiesToLayout) {
		// Spacing runs on the positions the tree layout has just assigned.
		super.updateLayoutLocations(entitiesToLayout);
		List<InternalNode> sortedNodes = sortNodes(entitiesToLayout);
		executeSpacingAlgorithm(sortedNodes);
	}

	private List<InternalNode> sortNodes(InternalNode[] entitiesToLayout) {
		List<InternalNode> sortedNodes = new ArrayList<InternalNode>(entitiesToLayout.length);
		
		for (InternalNode internalNode : entitiesToLayout) {
			sortedNodes.add(internalNode);
		}
		
		// Sort node list by Y, then X
		Collections.sort(sortedNodes, new Comparator<InternalNode>() {
			@Override
			public int compare(InternalNode n1, InternalNode n2) {
				double y1 = n1.getCurrentY();
				double y2 = n2.getCurrentY();

				if (y1 != y2) {
					return y1 - y2 > 0 ? 1 : -1;
				}
				
				double x1 = n1.getCurrentX();
				double x2 = n2.getCurrentX();

				if (x1 != x2) {
					return x1 - x2 > 0 ? 1 : -1;
				}
				
				return 0;
			}
		});
		
		return sortedNodes;
	}

	private void executeSpacingAlgorithm(List<InternalNode> sortedNodes) {
		// Each pass may shift later nodes down, so later passes see the updated positions.
		for (int mainIndex = 0; mainIndex < sortedNodes.size(); mainIndex++) {
			// Check if any following nodes overlap with current node
			double spacingDelta = findNodeSpacingDelta(sortedNodes, mainIndex);
		
			if (spacingDelta > 0) {
				spaceNodes(sortedNodes, mainIndex+1, spacingDelta);
			}
		}
	}

	private void spaceNodes(List<InternalNode> sortedNodes,
			int startingNodeIndex, double spacingDelta) {

		// Add delta to all subsequent nodes
		for (int index = startingNodeIndex; index < sortedNodes.size(); index++) {
			InternalNode currentNode = sortedNodes.get(index);
			// Every later node moves by the same delta, so the Y ordering of the list stays valid.
			currentNode.setLocation(currentNode.getCurrentX(), currentNode.getCurrentY() + spacingDelta);
		}
	}

	private double findNodeSpacingDelta(List<InternalNode> sortedNodes, int currentNodeIndex) {
		double result = 0;
		InternalNode mainNode = sortedNodes.get(currentNodeIndex);
		
		double mainYStart = mainNode.getCurrentY();
		// E.g. Y=100, height 20 and gap 5 give an end of 125. An X-overlapping node at Y=110 then
		// yields a delta of 15.
		double mainYEnd = mainYStart + mainNode.getHeightInLayout() + verticalGap;
		
		double mainXStart = mainNode.getCurrentX();
		double mainXEnd = mainXStart + mainNode.getWidthInLayout();
		
		// From current position, find some nodes below that have overlap in X range
		for (int index = currentNodeIndex + 1; index < sortedNodes.size(); index++) {
			InternalNode currentNode = sortedNodes.get(index);
			
			double currYStart = currentNode.getCurrentY();
			
			// No more potential of overlap if all following nodes Y is greater than Y end of main node
			if (currYStart > mainYEnd) {
				break;
			}

			double currXStart = currentNode.getCurrentX();
			double currXEnd = currXStart + currentNode.getWidthInLayout();
			
			// Check if actually overlap
			if (checkIntersection(mainXStart, mainXEnd, currXStart, currXEnd)) {
				// Overlap, check difference in Y and continue looking for other nodes with overlap
				double currDelta = mainYEnd - currYStart;
				result = Math.max(result, currDelta); 
			}
		}
		
		return result;
	}

	private boolean checkIntersection(double mainXStart, double mainXEnd,
			double currXStart, double currXEnd) {
		boolean result = false;
		
		// True when either end of the current span lies within the main span, or the current span
		// covers the main span, bounds inclusive.
		if (currXStart >= mainXStart && currXStart <= mainXEnd
				|| currXEnd >= mainXStart && currXEnd <= mainXEnd
				|| currXStart <= mainXStart && currXEnd >= mainXEnd) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Convenience class for calculating metrics returned by findMinDistance.
	 */
	private class LayoutMetrics {
		double minDistance = 0.0;
		double totalDistance = 0.0;
		int distanceCount = 0;
		
		protected void addDistance(double distance) {
			// The first distance always sets the minimum.
			if (distanceCount == 0 || distance < minDistance) {
				minDistance = distance;
			}
			
			totalDistance += distance;
			distanceCount++;
		}
		
		protected double getMinDistance() {
			return Math.max(1, minDistance);	// Avoid divide by zero
		}

		protected double getAvgDistance() {
			// With no distances recorded this is 0/0, which is NaN.
			return totalDistance / distanceCount;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[min: ")
				.append((int) getMinDistance())
				.append(", avg: ")
				.append((int) getAvgDistance())
				.append(", min/avg: ")
				.append((float) (getMinDistance() / getAvgDistance()))
				.append("]");
			
			return sb.toString();
		}
	}
	
	/**
	 * Ensures all entities within specified bounds by resizing if necessary.
	 * 
	 * @param entitiesToLayout
	 *            The entities to layout
	 * @param relationships
	 *            The relationships to account for.
	 * @param realBounds
	 *            The bounds to fit the entities and relationships within.
	 */
	@Override
	protected void defaultFitWithinBounds(InternalNode[] entitiesToLayout, InternalRelationship[] relationships, DisplayIndependentRectangle realBounds) {
		super.defaultFitWithinBounds(entitiesToLayout, relationships, realBounds);
		
		// Check if exceeds min distance allowed
		LayoutMetrics layoutMetrics = findMinDistance(entitiesToLayout);

		// Calculate ratios based on minimum and average distances
		double minDistanceRatio = preferredMinDistance / layoutMetrics.getMinDistance();
		// E.g. preferred min 50 over a min of 20 gives 2.5, and preferred average 250 over an
		// average of 500 gives 0.5. The larger, 2.5, is used.
		double avgDistanceRatio = preferredAvgDistance / layoutMetrics.getAvgDistance();
		
		// Use greatest
		double ratio = Math.max(minDistanceRatio, avgDistanceRatio);
		
		// Rebound to new dimensions given by difference of minDistance to preferredMinDistance, eg if minDistance=20 and preferredMinDistance=50,
		// then resize to 2.5x size
		if (ratio > 0 && ratio != 1) {
			// Only width and height scale and the origin is kept, so a ratio below 1 shrinks the
			// bounds. A NaN ratio fails the ratio > 0 test, so no refit happens.
			DisplayIndependentRectangle extendedBounds = new DisplayIndependentRectangle(
					realBounds.x, realBounds.y, realBounds.width * ratio, realBounds.height * ratio);
		
			super.defaultFitWithinBounds(entitiesToLayout, relationships, extendedBounds);
		}
		
		if (logger.isTraceEnabled()) {
			LayoutMetrics afteLayoutMetrics = findMinDistance(entitiesToLayout); 
			
			logger.trace("Resizing layout, before: " + layoutMetrics + ", after: " + afteLayoutMetrics);
		}
	}

	/**
	 * Calculate minimum distance between children and parent.
	 * Will be used afterwards to find delta with preferred minimum distance
	 * in order to resize bounds. 
	 */
	private LayoutMetrics findMinDistance(InternalNode[] entitiesToLayout) {
		LayoutMetrics result = new LayoutMetrics();

		@SuppressWarnings("unchecked")
		List<InternalNode>[] childrenArray = getChildrenList();
		
		for (int i = 0; i < entitiesToLayout.length; i++) {
			// Children lists are indexed in the same order as entitiesToLayout.
			List<InternalNode> children = childrenArray[i];
			findMinDistanceOneNode(entitiesToLayout[i], children, result);
		}
		
		return result;
	}

	/**
	 * Find min distance for given node, if any
	 */
	private void findMinDistanceOneNode(InternalNode fatherNode, List<InternalNode> children, LayoutMetrics result) {
		if (children.isEmpty()) {
			return;
		}
		
		// Distances are measured center to center using internal coordinates.
		double originX = fatherNode.getInternalX() + fatherNode.getInternalWidth() / 2.0;
		double originY = fatherNode.getInternalY() + fatherNode.getInternalHeight() / 2.0;
		
		for (InternalNode child : children) {
			double distX = originX - (child.getInternalX() + child.getInternalWidth() / 2.0);
			double distY = originY - (child.getInternalY() + child.getInternalHeight() / 2.0);
			double distance = Math.sqrt(distX * distX + distY * distY);
			
			result.addDistance(distance);
		}
	}
}

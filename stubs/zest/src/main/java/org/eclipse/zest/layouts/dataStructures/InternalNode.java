// Stand-in for Zest 1.x: org.eclipse.zest.layouts.dataStructures.InternalNode, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts.dataStructures;

/**
 * A node as seen by a layout algorithm. The current location and the size in layout describe the
 * laid-out entity (top-left corner); the internal values are the algorithm's working coordinates.
 */
public class InternalNode {
	private final Object layoutEntity;

	private double currentX, currentY;
	private final double widthInLayout, heightInLayout;

	private double internalX, internalY, internalWidth, internalHeight;

	public InternalNode(Object layoutEntity, double x, double y, double width, double height) {
		this.layoutEntity = layoutEntity;
		this.currentX = x;
		this.currentY = y;
		this.widthInLayout = width;
		this.heightInLayout = height;
		this.internalX = x;
		this.internalY = y;
		this.internalWidth = width;
		this.internalHeight = height;
	}

	/** The object this node stands for (a graph node of the caller). */
	public Object getLayoutEntity() {
		return layoutEntity;
	}

	public double getCurrentX() {
		return currentX;
	}

	public double getCurrentY() {
		return currentY;
	}

	/** Moves the entity's top-left corner. */
	public void setLocation(double x, double y) {
		this.currentX = x;
		this.currentY = y;
	}

	public double getWidthInLayout() {
		return widthInLayout;
	}

	public double getHeightInLayout() {
		return heightInLayout;
	}

	public double getInternalX() {
		return internalX;
	}

	public double getInternalY() {
		return internalY;
	}

	public double getInternalWidth() {
		return internalWidth;
	}

	public double getInternalHeight() {
		return internalHeight;
	}

	public void setInternalLocation(double x, double y) {
		this.internalX = x;
		this.internalY = y;
	}

	public void setInternalSize(double width, double height) {
		this.internalWidth = width;
		this.internalHeight = height;
	}
}

// Stand-in for Zest 1.x: org.eclipse.zest.layouts.dataStructures.DisplayIndependentRectangle, written from the callers in com.lanrira.studio.tools.
package org.eclipse.zest.layouts.dataStructures;

/**
 * A rectangle in double precision, independent of any display.
 */
public class DisplayIndependentRectangle {
	public double x, y, width, height;

	public DisplayIndependentRectangle(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + width + ", " + height + ")";
	}
}

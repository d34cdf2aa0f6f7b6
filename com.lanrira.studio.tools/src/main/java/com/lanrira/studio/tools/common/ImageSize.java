package com.lanrira.studio.tools.common;

import org.eclipse.swt.graphics.Point;

/**
 * Sizes of the object images, in pixels.
 */
public enum ImageSize {
	/** The navigator row icon size. */
	Small(16, 16);

	private final int width;
	private final int height;

	private ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point getSize() {
		return new Point(width, height);
	}
}

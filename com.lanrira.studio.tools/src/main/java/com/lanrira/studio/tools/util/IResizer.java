package com.lanrira.studio.tools.util;

/**
 * Resizes a control, possibly animated.
 */
public interface IResizer {

	/**
	 * When a resize to a new size is wanted.
	 */
	enum ResizeMode {
		Always, GrowOnly, ShrinkOnly;

		public boolean requiresResize(int currentSize, int newSize) {
			switch (this) {
			case GrowOnly:
				return newSize > currentSize;
			case ShrinkOnly:
				return newSize < currentSize;
			default:
				return newSize != currentSize;
			}
		}
	}

	void resizeHorizontal(int newSize, ResizeMode mode);
}

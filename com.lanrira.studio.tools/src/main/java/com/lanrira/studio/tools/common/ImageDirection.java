package com.lanrira.studio.tools.common;

import org.eclipse.swt.graphics.Image;

/**
 * ToRight and Neutral use the image as loaded. The other directions get a new image from
 * transformImage.
 */
public enum ImageDirection {
	ToRight() {
		@Override
		public boolean requiresTransformation() {
			return false;
		}
	},
	ToLeft,
	ToTop,
	ToBottom,
	Neutral() {
		@Override
		public boolean requiresTransformation() {
			return false;
		}
	};

	/** @return true, if the image in this direction requires transformation */
	public boolean requiresTransformation() {
		// Callers own the original passed to transformImage and must dispose it. The default
		// transformation returns an unchanged copy.
		return true;
	}

	/**
	 * Transform original image to selected rotation
	 * 
	 * @param original
	 *            original image in <i>To Right</i> direction
	 * @return image transformed to the direction required by this enum instance
	 */
	public Image transformImage(Image original) {
		// default implementation returns an unchanged copy
		return new Image(original.getDevice(), original.getImageData());
	}
}

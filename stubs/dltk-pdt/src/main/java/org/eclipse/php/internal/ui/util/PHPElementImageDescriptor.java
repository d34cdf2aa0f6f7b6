// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.ui.util;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

/** A base image with a small mark per flag: static (top right), abstract (bottom left), final (bottom right). */
public class PHPElementImageDescriptor extends CompositeImageDescriptor {

	public static final int STATIC = 1;
	public static final int ABSTRACT = 4;
	public static final int FINAL = 8;

	private final ImageDescriptor baseImage;
	private final int flags;
	private final Point size;

	public PHPElementImageDescriptor(ImageDescriptor baseImage, int flags, Point size) {
		this.baseImage = baseImage;
		this.flags = flags;
		this.size = size;
	}

	@Override
	protected Point getSize() {
		return size;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		drawImage(createCachedImageDataProvider(baseImage), 0, 0);
		// The flag marks here are plain black 4-by-4 squares, where PDT draws overlay icons on the
		// base image.
		mark(STATIC, width - 4, 0);
		mark(ABSTRACT, 0, height - 4);
		mark(FINAL, width - 4, height - 4);
	}

	private void mark(int flag, int x, int y) {
		if ((flags & flag) != 0) {
			final ImageData data = new ImageData(4, 4, 24, new org.eclipse.swt.graphics.PaletteData(0xFF0000, 0xFF00, 0xFF));
			final int pixel = data.palette.getPixel(new RGB(0, 0, 0));
			for (int i = 0; i < 16; i++) {
				data.setPixel(i % 4, i / 4, pixel);
			}
			drawImage(zoom -> zoom == 100 ? data : null, x, y);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PHPElementImageDescriptor && baseImage.equals(((PHPElementImageDescriptor) obj).baseImage)
				&& flags == ((PHPElementImageDescriptor) obj).flags && size.equals(((PHPElementImageDescriptor) obj).size);
	}

	@Override
	public int hashCode() {
		return baseImage.hashCode() ^ flags ^ size.hashCode();
	}
}

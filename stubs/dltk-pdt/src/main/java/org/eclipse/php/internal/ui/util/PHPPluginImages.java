// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/** Plain coloured squares as images of PHP elements (DESC_* descriptors). */
public class PHPPluginImages {

	public static final ImageDescriptor DESC_OBJS_PHP_FILE = plain(new RGB(90, 90, 160));
	public static final ImageDescriptor DESC_OBJS_NAMESPACE = plain(new RGB(150, 110, 60));
	public static final ImageDescriptor DESC_OBJS_CLASS = plain(new RGB(40, 140, 60));
	public static final ImageDescriptor DESC_OBJS_INTERFACE = plain(new RGB(120, 60, 160));
	public static final ImageDescriptor DESC_OBJS_FUNCTION = plain(new RGB(40, 100, 200));
	public static final ImageDescriptor DESC_OBJS_CONSTANT = plain(new RGB(200, 120, 20));
	public static final ImageDescriptor DESC_OBJS_VARIABLE = plain(new RGB(0, 150, 150));
	public static final ImageDescriptor DESC_MISC_PUBLIC = plain(new RGB(30, 160, 30));
	public static final ImageDescriptor DESC_MISC_PROTECTED = plain(new RGB(220, 180, 0));
	public static final ImageDescriptor DESC_MISC_PRIVATE = plain(new RGB(200, 40, 40));
	public static final ImageDescriptor DESC_FIELD_PUBLIC = plain(new RGB(100, 200, 100));
	public static final ImageDescriptor DESC_FIELD_PROTECTED = plain(new RGB(240, 210, 90));
	public static final ImageDescriptor DESC_FIELD_PRIVATE = plain(new RGB(230, 110, 110));

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	private PHPPluginImages() {
	}

	/** The image of a registry key (the name of a DESC_* field), or null. */
	public static synchronized Image get(String key) {
		Image image = IMAGES.get(key);
		if (image == null) {
			try {
				image = ((ImageDescriptor) PHPPluginImages.class.getField(key).get(null)).createImage();
				IMAGES.put(key, image);
			} catch (final Exception e) {
				return null;
			}
		}
		return image;
	}

	/**
	 * Each descriptor here is a drawn 10-pixel coloured square inside a 16-pixel image, unlike
	 * PDT, which loads its element icons from image files in the plugin.
	 */
	private static ImageDescriptor plain(RGB rgb) {
		final ImageData data = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		final int pixel = data.palette.getPixel(rgb);
		for (int y = 3; y < 13; y++) {
			for (int x = 3; x < 13; x++) {
				data.setPixel(x, y, pixel);
			}
		}
		data.transparentPixel = 0;
		return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
	}
}

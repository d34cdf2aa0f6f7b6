package com.lanrira.studio.tools.common;

import com.lanrira.studio.tools.Activator;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Loads icons from files under the bundle's image folder, naming each file as the image code plus
 * an extension.
 */
public abstract class AbstractFileImageProvider extends AbstractImageProvider {
	
	protected final Log logger = LogFactory.getLog(getClass());

	// supported file extensions
	private final static String[] IMAGE_FILE_EXTESIONS = { "gif", // > prefferred format
			"png" };

	// path of image files
	private final static String IMAGE_PATH_PREFIX = "icons/full/";
	// bundle base url
	private URL imageBaseUrl = null;

	public AbstractFileImageProvider() {

		try {
			// Called from the constructor, so a subclass override of getImagePathPrefix runs
			// before that subclass's own fields are initialised. The prefix needs a trailing
			// slash: "icons/full/" and "Class.gif" resolve to <bundle root>/icons/full/Class.gif.
			imageBaseUrl = new URL(getPluginBundle().getEntry("/"), getImagePathPrefix());
		} catch (Throwable t) {
			// If this fails, imageBaseUrl stays null, and every later file URL is built against
			// null.
			logger.error("Failed to get path to tool images", t);
		}
	}

	protected Bundle getPluginBundle() {
		return Activator.getDefault().getBundle();
	}

	protected String getImagePathPrefix() {
		return IMAGE_PATH_PREFIX;
	}

	public ImageDescriptor getImageDescriptor(String code, ImageSize size) {
		return getImageDescriptorFromFile(code, size);
	}

	/**
	 * Load image from file and return its descriptor
	 * 
	 * @param fileName
	 *            name of the file, without extension
	 * @return
	 */
	protected ImageDescriptor getImageDescriptorFromFile(String fileName, ImageSize size) {

		ImageDescriptor result = null;

		// try loading from each supported file extension, one by one
		for (String extension : IMAGE_FILE_EXTESIONS) {
			try {
				final URL fileURL = makeImageFileURL(fileName, extension);

				if (logger.isTraceEnabled()) {
					logger.trace("Reading image for code: <" + fileName + "> from: " + fileURL.toExternalForm());
				}

				result = ImageDescriptor.createFromURL(fileURL);

			} catch (Throwable e) {
				// omit stack trace
			}
			// A descriptor existing does not mean the file exists. Only non-null image data counts
			// as a hit.
			if (result != null && result.getImageData() != null) {
				break;
			}
		}

		if (result != null && result.getImageData() != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Successfully initialized image descriptor for: " + fileName);
			}
			result = ImageDescriptor.createFromImageData(result.getImageData().scaledTo(size.getWidth(), size.getHeight()));
		} else {
			logger.warn("No image descriptor found for code: " + fileName);
		}
		// When no extension matched, this may be null or a descriptor that has no image data.
		return result;
	}

	/**
	 * Method used to construct a URL for looking up an image file.
	 * 
	 * @param imageFileName
	 * @param extension
	 * @return
	 */
	protected URL makeImageFileURL(String imageFileName, String extension) {

		URL result = null;

		// compose file name with extension and path
		final StringBuilder sb = new StringBuilder(imageFileName).append('.').append(extension);
		try {
			// The name is resolved relative to the base URL. A name starting with "/" would
			// resolve from the host root instead of the prefix.
			result = new URL(imageBaseUrl, sb.toString());
		} catch (MalformedURLException e) {
			logger.warn("Failed to form a valid URL", e);
		}
		return result;
	}
}

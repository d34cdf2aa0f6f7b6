package com.lanrira.studio.tools.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractImageProvider implements IStaticImageProvider {
	
	/**
	 * Stays -1 until GeneralImageRepository assigns an index. That repository uses the ID directly
	 * as an array index into its caches.
	 */
	private int id = -1;

	/** @see com.lanrira.studio.tools.common.IStaticImageProvider#getId() */
	public int getId() {
		return id;
	}

	/** @see com.lanrira.studio.tools.common.IStaticImageProvider#setId(int) */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Retrieve a default image for objects having unknown type
	 * 
	 * @param size
	 *            size of the image to be returned
	 * @return descriptor of the image
	 */
	protected ImageDescriptor createUnknownImage(ImageSize size) {
		// The generic element icon from the workbench's shared images, used for objects of unknown
		// type.
		ImageDescriptor imageDesc = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT);
		imageDesc = ImageDescriptor.createFromImageData(imageDesc.getImageData().scaledTo(size.getSize().x, size.getSize().y));
		return imageDesc;
	}

}

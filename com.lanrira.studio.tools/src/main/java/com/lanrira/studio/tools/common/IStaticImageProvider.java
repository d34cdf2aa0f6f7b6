package com.lanrira.studio.tools.common;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Supplies image codes and descriptors to GeneralImageRepository. The repository caches by code,
 * so one code must always mean the same image for a given size. A null code passes the object on
 * to the next provider. The ID serves as a cache index.
 */
public interface IStaticImageProvider {
	/**
	 * Some implementations require internal indexing of themselves (so that we donot have to repeat the lookup but use
	 * index).
	 * 
	 * @param id
	 *            is an integer uniquely identifying this provider within the GeneralImageRepository
	 */
	void setId(int id);

	/**
	 * Retrieve ID of this object
	 * 
	 * @return
	 */
	int getId();

	/**
	 * Get type icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @return image code for the object, generated using arbitrary logic. Image code is a String value denoting a
	 *         unique key for the image to be used. It can be view of Metamodel type enum, specific stereotype code or
	 *         any other static-least type. <i>Null</i> has special meaning of <i>unrecognized object</i>. If for your
	 *         resource all input values of this method will be recognized then you should assert this.
	 */
	String getImageCode(Object object);

	/**
	 * Get image descriptor for the given image code.
	 * 
	 * @param code
	 *            code of the image.
	 * @param size
	 *            requested size.
	 * @return element icon ready to use by SWT.
	 */
	ImageDescriptor getImageDescriptor(String code, ImageSize size);
}

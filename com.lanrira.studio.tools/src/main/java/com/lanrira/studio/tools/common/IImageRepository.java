package com.lanrira.studio.tools.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Used to access images given objects of metamodel or model type.
 * 
 */
public interface IImageRepository {

	/**
	 * Get type icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @return element icon
	 */
	public ImageDescriptor getObjectImageDescriptor(Object object);

	/**
	 * Get icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @param size
	 *            size of the image returned.
	 * @return element icon
	 */
	public ImageDescriptor getObjectImageDescriptor(Object object, ImageSize size);

	/**
	 * Get icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @param size
	 *            size of the image returned.
	 * @param dir
	 *            direction of the image, e.g. to the right or top. Some implementations will apply transformations to
	 *            images as directed by this argument.
	 * @return element icon
	 */
	public ImageDescriptor getObjectImageDescriptor(Object object, ImageSize size, ImageDirection dir);

	/**
	 * Get type icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @return element icon
	 */
	public Image getObjectImage(Object object);

	/**
	 * Get icon for the specified model object
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @param size
	 *            size of the image returned.
	 * @return element icon
	 */
	public Image getObjectImage(Object object, ImageSize size);

	/**
	 * Get icon for the specified model object.
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 * @param size
	 *            size of the image returned.
	 * @param dir
	 *            direction of the image, e.g. to the right or top. Some implementations will apply transformations to
	 *            images as directed by this argument.
	 * @return element icon
	 */
	public Image getObjectImage(Object object, ImageSize size, ImageDirection dir);
}

/*
 * Supplies navigator labels for resource adapters: a small object image from the image repository,
 * plus short-name and path titles, with titles hidden in the hover display role. Adapters that are
 * not resource adapters are logged as errors and get no image, or get error titles.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.IResourceAdapter;

import org.eclipse.swt.graphics.Image;

/**
 * A label provider for resource navigator object.
 * 
 */
public class ResourceLabelProvider extends AbstractLabelProvider {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean showTitlesForDisplayRole(DisplayRoleEnum displayRole) {
		// Titles are shown for every display role except Hover.
		boolean result = true;
		switch (displayRole) {
			case Hover:
				result = false;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getImage(IObjectAdapter objectAdapter) {
		IResource resource = null;
		if (objectAdapter instanceof IResourceAdapter) {
			IResourceAdapter res = (IResourceAdapter)objectAdapter;
			resource = res.getResource();
		} else {
			logger.error("unknown object type: " + objectAdapter);
		}
		
		// Null when the adapter was not a resource adapter or its resource is null; otherwise the
		// small-size image.
		return resource == null ? null : imageRepository.getObjectImage(resource, ImageSize.Small);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles) {
		if (objectAdapter instanceof IResourceAdapter) {
			IResourceAdapter res = (IResourceAdapter)objectAdapter;
			// Each Title constant writes into its own slot of the caller's array: the name goes to
			// ShortName and the path to Path.
			INavigatorObject.Title.ShortName.setTitle(titles, res.getResource().getName());
			INavigatorObject.Title.Path.setTitle(titles, res.getResource().getPath());
		} else {
			logger.error("unknown object type: " + objectAdapter);
			// The array is still filled, with error titles, so the caller never sees it half-set.
			fillErrorTitles(titles);
		}
	}
}

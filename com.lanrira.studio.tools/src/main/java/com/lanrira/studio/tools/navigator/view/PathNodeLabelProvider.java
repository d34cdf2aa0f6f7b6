/*
 * Supplies titles and images for PathVnodeAdapter nodes; any other adapter is logged as an error
 * and gets error titles or the image for a null type.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.PathVnodeAdapter;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for path nodes.
 */
public class PathNodeLabelProvider extends AbstractLabelProvider {

	@Override
    protected boolean showTitlesForDisplayRole(DisplayRoleEnum displayRole) {
		boolean result = true;
		// Titles are shown for every display role except Hover.
		switch (displayRole) {
			case Hover:
				result = false;
				break;
			default:
				break;
		}
		return result;
    }

	@Override
    protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles) {
		if (objectAdapter instanceof PathVnodeAdapter) {
			PathVnodeAdapter pathVnodeAdapter = (PathVnodeAdapter) objectAdapter;
			INavigatorObject.Title.ShortName.setTitle(titles, pathVnodeAdapter.getPath());
			// The post name is the associated object count in parentheses; a count of 3 gives
			// "(3)".
			INavigatorObject.Title.PostName.setTitle(titles, "(" + pathVnodeAdapter.getAssociatedObjectsCount() + ")");
		} else {
			logger.error("unknown object type: " + objectAdapter);
			fillErrorTitles(titles);
		}		
	}

	public Image getImage(IObjectAdapter objectAdapter) {
		if (objectAdapter instanceof PathVnodeAdapter) {
			// The small image is chosen by the path component type.
			return imageRepository.getObjectImage(((PathVnodeAdapter) objectAdapter).getPathComponentType(), ImageSize.Small);
		} else {
			logger.error("unknown object type: " + objectAdapter);
			return imageRepository.getObjectImage(null, ImageSize.Small);
		}		
    }

}

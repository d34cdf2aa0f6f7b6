/*
 * Labels grouping nodes in the navigator: a group gets its group title as short name and the
 * association-type icon. Any other adapter is logged and gets error titles, or the image the
 * repository returns for a null type.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.ComponentsGroupVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.swt.graphics.Image;

public class ComponentsGroupLabelProvider extends AbstractLabelProvider
{

	@Override
	protected boolean showTitlesForDisplayRole(DisplayRoleEnum displayRole) {
		// Hover is switched off, so getTitles returns null for group nodes on hover; every other
		// role keeps the base default of true.
		boolean result = super.showTitlesForDisplayRole(displayRole);
		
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
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles)
	{
		if (objectAdapter instanceof ComponentsGroupVnodeAdapter) {
			ComponentsGroupVnodeAdapter groupAdapter = (ComponentsGroupVnodeAdapter) objectAdapter;
			INavigatorObject.Title.ShortName.setTitle(titles, groupAdapter.getGroupTitle());
		} else {
			logger.error( "unknown object type: " + objectAdapter );
			fillErrorTitles(titles);
		}
	}

	public Image getImage(IObjectAdapter objectAdapter)
	{
		final ImageSize imageSize = ImageSize.Small;
		if (objectAdapter instanceof ComponentsGroupVnodeAdapter) {
			return (imageRepository.getObjectImage(MetamodelObjectTypeEnum.AssociationType, imageSize));
		} else {
			logger.error( "unknown object type: " + objectAdapter );
		}
		// Reached only for unknown adapters, which ask the repository for the null-type image.
		return(imageRepository.getObjectImage(null, imageSize));
	}
}

/*
 * Builds titles and icons for navigator entries that wrap a single component. Three setters shape
 * the titles: fullName adds the path, detailedHover adds the source file and line on hovers, and
 * preName fills the slot before the name. An adapter that is not a ComponentAdapter, or that
 * carries no component, is logged and gets error titles instead.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.navigator.model.ComponentAdapter;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.swt.graphics.Image;

public class ComponentLabelProvider extends AbstractLabelProvider
{
	/* ----- members ----- */
	private boolean fullName = false;
	private boolean detailedHover = false;
	private String preName = null;

	public void setFullName(boolean fullName)
	{
		this.fullName = fullName;
	}

	public void setDetailedHover(boolean detailedHover)
	{
		this.detailedHover = detailedHover;
	}

	public void setPreName(String preName)
	{
		this.preName = preName;
	}
	
	public Image getImage(IObjectAdapter objectAdapter)
	{
		IComponent component = null;

		if (objectAdapter instanceof ComponentAdapter) {
			ComponentAdapter adapter = (ComponentAdapter) objectAdapter;
			component = adapter.getComponent();
		} else {
			// The component stays null here and is still passed to the image repository.
			logger.error( "unknown object type: " + objectAdapter );
		}

		return (imageRepository.getObjectImage(component, ImageSize.Small));
	}

	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles)
	{
		if (objectAdapter instanceof ComponentAdapter) {
			ComponentAdapter adapter = (ComponentAdapter) objectAdapter;
			IComponent component = adapter.getComponent();
			if (component != null) {
				//standard title
				INavigatorObject.Title.ShortName.setTitle(titles, getComponentName(displayRole, component));

				//if full name requested, or we are hovering
				if ( fullName || displayRole == DisplayRoleEnum.Hover )
					INavigatorObject.Title.Path.setTitle(titles, getDisplayPath(displayRole, component));
				
				//detailed hover adds the source location
				if ( detailedHover && displayRole == DisplayRoleEnum.Hover  ) {
					fillDetailedHover(component, titles);
				}

				if (preName != null)
					INavigatorObject.Title.PreName.setTitle(titles, preName);
			} else {
				logger.error( "No object found in adapter" );
				fillErrorTitles(titles);
			}
		} else {
			logger.error( "unknown object type: " + objectAdapter );
			fillErrorTitles(titles);
		}
	}

	private void fillDetailedHover(IComponent component, String[] titles) {
		
		//file name
		IResource sourceResource = component.getSourceResource();
		
		// Without a source resource no PostName is written, so the hover shows only the name and
		// path.
		if (sourceResource != null) { //component may have no source resource
			StringBuilder sb = new StringBuilder();
			sb.append("at ").append( sourceResource.getDisplayFullName() );
			
			// start line
			int line = component.getSourceStartLine();
			if (line>0)
				sb.append(" : ").append( line);
			
			INavigatorObject.Title.PostName.setTitle(titles, sb.toString() );
		}
	}
	
	@Override
	public ComponentLabelProvider clone()
	{
		// Builds a fresh instance through the setters instead of Object.clone; the image
		// repository and name provider are shared by reference, not copied.
		ComponentLabelProvider clone = new ComponentLabelProvider(); 
		clone.setImageRepository(imageRepository);
		clone.setFullName(fullName);
		clone.setDetailedHover(detailedHover);
		clone.setComponentNameProvider(componentNameProvider);
		clone.setPreName(preName);
		
		return(clone);
	}
}

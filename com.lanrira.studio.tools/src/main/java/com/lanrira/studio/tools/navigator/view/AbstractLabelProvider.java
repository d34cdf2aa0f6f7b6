/*
 * Base for navigator label providers: getTitles creates a title array and hands it to the
 * subclass's fillTitles, while this class supplies error titles, source ranges and component name
 * and path lookups. Both lookups go through the injected IComponentNameProvider, so
 * setComponentNameProvider must be called before any component titles are filled.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.tools.common.IImageRepository;
import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractLabelProvider implements IObjectLabelProvider
{
	protected final transient Log  logger = LogFactory.getLog(getClass());

	/* ----- members ----- */
	protected IImageRepository imageRepository = null;
	protected IComponentNameProvider componentNameProvider = null;

	public void setImageRepository(IImageRepository imageRepository)
	{
		this.imageRepository = imageRepository;
	}

	public void setComponentNameProvider(
			IComponentNameProvider componentNameProvider) {
		this.componentNameProvider = componentNameProvider;
	}

	public String[] getTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter)
	{
		// Stays null when the role is suppressed, so callers get null rather than an empty array;
		// ComponentsGroupLabelProvider uses this to give no hover titles.
		String[] result = (String[]) null;
		if (showTitlesForDisplayRole(displayRole)) {
			result = INavigatorObject.Title.createTitles();
			fillTitles(displayRole, objectAdapter, result);
		}
		return result;
	}

	/** Return true if titles for display Role should be filled. Default: true */
	protected boolean showTitlesForDisplayRole(DisplayRoleEnum displayRole)
	{
		return true;
	}

	/** Derived classes will fill the titles array properly */
	protected abstract void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles);

	protected void fillErrorTitles(String[] titles)
	{
		// Only the PreName slot is set, to the literal "error".
		INavigatorObject.Title.PreName.setTitle(titles, "error");
	}

	protected String getComponentName(DisplayRoleEnum displayRole, IComponent component)
	{
		// Passes the display role through unchanged, so the provider must have been set
		// beforehand.
		return(componentNameProvider.getComponentName(displayRole, component));
	}

	public SourceRange getSourceRange(IObjectAdapter objectAdapter)
	{
		SourceRange result = null;

		Object associatedObject = objectAdapter.getObject();
		// Only locatable model objects get a range; any other adapted object yields null.
		if (associatedObject instanceof ILocatableModelObject)
			result = new SourceRange((ILocatableModelObject) associatedObject, false);
		return(result);
	}

	protected String getDisplayPath(DisplayRoleEnum displayRole, IComponent component)
	{
		return(componentNameProvider.getComponentPath(displayRole, component));
	}
}

/*
 * Extends association labels with the source line of locatable adapters. A LocationDisplay mode
 * chooses, per display role, whether the inherited titles are filled and how the line number is
 * written into the PostName slot. Adapters that are not ILocatableAdapter get only the inherited
 * titles, or nothing added in Exclusive mode.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.ILocatableAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.swt.graphics.Image;

public class LocatableAssociationLabelProvider extends AssociationLabelProvider
{
		public static enum LocationDisplay
	{
		None
		{
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles) { /* None */ }
			// None ignores the role, so even hovers show no line.
			protected LocationDisplay forDisplayRole(DisplayRoleEnum displayRole) { return this; }
		},
		Prefix
		{
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles)
			{
				INavigatorObject.Title.PostName.setTitle(titles, ": " + locatableAdapter.getSourceStartPositionLineNumber());
			}
		},
		Exclusive
		{
			// The only mode that skips the inherited titles, leaving just ": N" in PostName; on
			// hovers it still turns into Hover, so the inherited titles come back.
			protected boolean invokeSuper() { return false; }
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles)
			{
				INavigatorObject.Title.PostName.setTitle(titles, ": " + locatableAdapter.getSourceStartPositionLineNumber());
			}
		},
		Hover
		{
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles)
			{
				INavigatorObject.Title.PostName.setTitle(titles, "at line " + locatableAdapter.getSourceStartPositionLineNumber());
			}
		}
		;

		protected boolean invokeSuper() { return true; }
		protected abstract void addLocation(ILocatableAdapter locatableAdapter, String[] titles);
		protected LocationDisplay forDisplayRole(DisplayRoleEnum displayRole) { return (displayRole == DisplayRoleEnum.Hover) ? Hover : this; }
	}

	/**
	 * Default mode: inherited titles plus ": N" in PostName.
	 */
	private LocationDisplay locationDisplay = LocationDisplay.Prefix;

	public void setLocationDisplay(LocationDisplay locationDisplay)
	{
		this.locationDisplay = locationDisplay;
	}

	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles)
	{
		LocationDisplay currentLocationDisplay = locationDisplay.forDisplayRole(displayRole);

		if (currentLocationDisplay.invokeSuper()) {
			super.fillTitles(displayRole, objectAdapter, titles);
		}

		if (objectAdapter instanceof ILocatableAdapter) {
			ILocatableAdapter locatableAdapter = (ILocatableAdapter) objectAdapter;
			currentLocationDisplay.addLocation(locatableAdapter, titles);
		}
	}

	@Override
	public Image getImage(IObjectAdapter objectAdapter)
	{
		return(super.getImage(objectAdapter));
	}
}

/*
 * Defines what every navigator node offers: role-specific titles, an image, a tree level,
 * sub-objects and associated objects, selection and an opaque visual data slot, plus validity
 * checks and recovery; disposal comes from IDisposable. The nested Title enum indexes the parts of
 * a title array and joins them into display text.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.common.IDisposable;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public interface INavigatorObject extends IDisposable {
	/**
	 * Each constant's ordinal is its slot in a titles array, so arrays should come from
	 * createTitles, which makes one with four null entries.
	 */
	public enum Title
	{
		PreName,
		Path,
		ShortName,
		PostName;
		
		public static String[] createTitles()
		{
			return new String[Title.values().length];
		}
		
		public String getTitle(String[] titles)
		{
			return titles[ordinal()];
		}
		
		public String getTitleNotEmpty(String[] titles)
		{
			String result = titles[ordinal()];
			// Empty strings count as absent, so toTitle treats "" and null the same.
			return (result != null && result.length()==0)?null:result;
		}
		
		public String setTitle(String[] titles, String title)
		{
			titles[ordinal()] = title;
			return title;
		}
		
		public static String toTitle(String[] titles)
		{
			StringBuilder sb = new StringBuilder();
			String preName = Title.PreName.getTitleNotEmpty(titles);
			String path = Title.Path.getTitleNotEmpty(titles);
			String shortName = Title.ShortName.getTitleNotEmpty(titles);
			String postName = Title.PostName.getTitleNotEmpty(titles);
			
			boolean added=false;
			// Present parts are joined with single spaces, while the path is glued directly before
			// the short name and dropped when there is no short name; e.g. PreName "public", Path
			// "a.b.", ShortName "C", PostName "(x)" gives "public a.b.C (x)", and all parts absent
			// gives an empty string.
			if (preName != null)
			{
				sb.append(preName);
				added = true;
			}
			if (shortName != null)
			{
				if (added)
				{
					sb.append(' ');
				}
				else
				{
					added=true;
				}
				if (path != null)
				{
					sb.append(path);
				}
				sb.append(shortName);
			}
			if (postName != null)
			{
				if (added)
				{
					sb.append(' ');
				}
				else
				{
					added=true;
				}
				sb.append(postName);
			}
			
			return sb.toString();
		}
		
	}
	
	public abstract String[] getTitles(DisplayRoleEnum displayRole);
	
	public abstract Image getImage();
	
	public abstract int getLevel();
		
	public abstract List<? extends INavigatorObject> getSubObjects();

	public abstract List<? extends INavigatorObject> getAssociatedObjects();
	
	public abstract List<? extends INavigatorObject> getAssociatedObjectsWithSubObjects();

	public abstract boolean hasAssociatedObjects();

	public abstract boolean hasSubObjects();

	public abstract Iterator<INavigatorObject> getAssociatedObjectsHierarchyIterator();

	public abstract void setSelected(boolean selected);

	public abstract boolean isSelected();
	
	public abstract void setVisualData(Object visualData);
	
	public abstract Object getVisualData();
	
	public abstract boolean isValid();

	public abstract boolean requiresAsyncFetch();

	public abstract boolean isRecoverable();

	public abstract INavigatorObject recover();
	
	public abstract boolean matchesObject(INavigatorObject originalObject);

}

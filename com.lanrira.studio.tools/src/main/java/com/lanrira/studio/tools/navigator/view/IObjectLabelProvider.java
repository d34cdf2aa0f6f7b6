/*
 * Contract for labelling an adapted navigator object: the title array for a display role, the
 * icon, and the source range it points to.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

import org.eclipse.swt.graphics.Image;

public interface IObjectLabelProvider
{
	String[]     getTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter);
	Image        getImage(IObjectAdapter objectAdapter);
	SourceRange  getSourceRange(IObjectAdapter objectAdapter);
}

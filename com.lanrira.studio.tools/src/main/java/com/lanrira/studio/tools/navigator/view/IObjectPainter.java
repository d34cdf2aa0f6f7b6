/*
 * Spacing constants shared by painters; paint draws a navigator object for an SWT event and
 * measureHeight reports its height for a given width.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.IDisposable;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;

import org.eclipse.swt.widgets.Event;

public interface IObjectPainter extends IDisposable
{
	int INDENT_WIDTH = 20;
	int ICON_TO_TEXT_GAP = 5;
	int VERTICAL_GAP = 1;
	int HORIZONTAL_GAP = 1;
	int SELECTION_BG_GAP = 2;

	void paint(Event event, INavigatorObject navigatorObject);
	int measureHeight(INavigatorObject navigatorObject, int width);
}

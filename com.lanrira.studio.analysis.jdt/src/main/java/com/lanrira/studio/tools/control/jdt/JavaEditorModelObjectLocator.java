/*
 * Ties the inherited resource locator to the JDT compilation-unit editor and runs the inherited
 * init() during late initialization.
 */
package com.lanrira.studio.tools.control.jdt;

import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.control.ResourceModelObjectLocator;

public class JavaEditorModelObjectLocator extends ResourceModelObjectLocator implements ILateInitializer
{
	private static final String[] EDITOR_IDS =
		new String[]{ "org.eclipse.jdt.ui.CompilationUnitEditor" };

	@Override
	public String[] getRelevantEditorIds()
	{
		// The same array instance is returned on every call, so callers must not modify it.
		return EDITOR_IDS;
	}

	@Override
	public void performLateInitialization()
	{
		super.init();
	}
}

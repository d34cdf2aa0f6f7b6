/*
 * Finds the model resource and the selected component behind an editor, and names the editor IDs
 * it handles.
 */
package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorPart;

public interface IModelObjectLocator {

	IResource findResource(IEditorPart editor);
	
	IComponent findSelectedComponet(IEditorPart editor, ITextSelection selection);
	
	String[] getRelevantEditorIds();
}

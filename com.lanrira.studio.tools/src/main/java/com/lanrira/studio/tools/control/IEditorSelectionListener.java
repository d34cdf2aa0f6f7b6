/*
 * Workbench listener for the active editor's resource, selection offset and resource state, with a
 * state enum and an unspecified-offset constant of 0.
 */
package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.IResource;

public interface IEditorSelectionListener extends IWorkbenchListener {

	public static enum ResourceState {
		Clean,
		Dirty,
		Errors,
		Unknown;
	}
	
	public final static int UNSPECIFIED_POSITION = 0;
	
	boolean isListening();
	
	void editorSelectionChanged( IResource activeResource, int activeSelectionOffset, ResourceState resourceState );

}

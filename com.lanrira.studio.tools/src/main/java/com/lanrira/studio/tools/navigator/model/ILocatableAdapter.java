/*
 * Lets a node point back to a position in a source resource.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.model.IResource;

public interface ILocatableAdapter  {
	
	IResource getSourceResource();
	
	int getSourceStartPosition();
	
	int getSourceStartPositionLineNumber();
	
}

package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.IResource;

import org.eclipse.jface.text.TextSelection;

/** Container for source range information.
 */
public class SourceRange {

	/** constant visible for clients to make it easy to signal it is not known, when 0 is used for unknown position it may
	 * be mistaken for 0 position...
	 */
	public static final int UNSPECIFIED_POSITION = -1;
	
	private IResource resource = null;
	private int startPosition = -1;
	private int endPosition = -1;
	
	public SourceRange (IResource resource, int startPosition, int endPosition) {
		this.resource = resource;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}
	
	public SourceRange (IResource resource, int startEndPosition) {
		// Start and end are equal, so the selection has length 0.
		this (resource, startEndPosition, startEndPosition);
	}
	
	public SourceRange (ILocatableModelObject locatableModelObject, boolean entireRange) {
		// When entireRange is false, the range collapses to the start position.
		this (locatableModelObject.getSourceResource (), locatableModelObject.getSourceStartPosition (),
			entireRange ? locatableModelObject.getSourceEndPosition () : locatableModelObject.getSourceStartPosition ());
	}
	
	public IResource getResource () {
		return resource;
	}
	
	public int getStartPosition () {
		return startPosition;
	}
	
	public int getEndPosition () {
		return endPosition;
	}
	
	public TextSelection getTextSelection () {
		// The length is end minus start. For example, start 10 and end 25 give a selection of
		// length 15.
		return new TextSelection (startPosition, endPosition - startPosition);
	}
}

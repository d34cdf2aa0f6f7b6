package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.ILocatableModelObjectControl;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.LocatableObjectKey;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ResourceKey;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Base class for model objects that have a source location
 * 
 */
public abstract class AbstractLocatableModelObject extends AbstractModelObject implements ILocatableModelObject,
		ILocatableModelObjectControl {
	private static final long serialVersionUID = -4831896784709984352L;

	/**
	 * Source file ID of the resource from where the expression was parsed
	 */
	protected int sourceResourceId = 0;

	/**
	 * Start position within the source file (in characters)
	 */
	protected int sourceStartPosition = 0;

	/**
	 * End position within the source file (in characters)
	 */
	protected int sourceEndPosition = 0;

	/**
	 * Cached resource object
	 */
	protected transient IResource cachedSourceResource = null;

	public AbstractLocatableModelObject(int id, IMetamodelObject type) {
		super(id, type);
	}

	/**
	 * @return Returns the source resource.
	 */
	protected int getSourceResourceId() {
		return sourceResourceId;
	}

	/**
	 * Sets the source resource for this expression
	 * 
	 * @param sourceResourceId
	 *            File with source code from where the parsed expression came from. 0 for none
	 */
	public void setSourceResource(int sourceResourceId) {
		if (sourceResourceId != this.sourceResourceId) {
			this.sourceResourceId = sourceResourceId;
			cachedSourceResource = null;
			// Each setter reports its own change id to the repository. Setting the same resource
			// id again is a no-op, so the cached resource survives and nothing is marked dirty.
			markDirty(ILocatableModelObject.CHANGED_SOURCE_RESOURCE);
		}
	}

	/**
	 * @return Start position within the source code, 0 or less if not set (in characters)
	 */
	public int getSourceStartPosition() {
		return sourceStartPosition;
	}

	/**
	 * Sets position within the source code start position (in characters)
	 * 
	 * 
	 * @param sourceStartPosition
	 *            0 if not set, >=1 otherwise
	 */
	public void setSourceStartPosition(int sourceStartPosition) {
		this.sourceStartPosition = sourceStartPosition;
		markDirty(ILocatableModelObject.CHANGED_SOURCE_START_POSITION);
	}

	/**
	 * @return End position within the source code, 0 or less if not set (in characters)
	 */
	public int getSourceEndPosition() {
		return sourceEndPosition;
	}

	/**
	 * Sets position within the source code end position (in characters)
	 * 
	 * 
	 * @param sourceEndPosition
	 *            0 if not set, >=1 otherwise
	 */
	public void setSourceEndPosition(int sourceEndPosition) {
		this.sourceEndPosition = sourceEndPosition;
		markDirty(ILocatableModelObject.CHANGED_SOURCE_END_POSITION);
	}

	/**
	 * Sets the source resource for this expression
	 * 
	 * @param resource
	 *            Resource with source code from where the parsed expression came from. Null for none
	 */
	public void setSourceResource(IResource resource) {
		// Null maps to resource id 0, meaning "no resource".
		setSourceResource((resource == null) ? 0 : resource.getId());
	}

	public IResource getSourceResource() {
		// Looked up lazily on first use. The cache is transient, so it is null again after
		// deserialization and is refetched here. An id of 0 or less never resolves and returns
		// null.
		if ((cachedSourceResource == null) && (sourceResourceId > 0)) {
			ResourceKey keyData = new ResourceKey(sourceResourceId);
			cachedSourceResource = (IResource) getModelRepository().getObject(keyData);
		}
		return cachedSourceResource;
	}

	public boolean hasLocation() {
		if (getSourceResourceId() > 0)
			return true;
		return false;
	}

	public void setSourceStartLine(int startLine) {
		// Unlike the position setters, the line is stored as the "lineNumber" property and is not
		// marked dirty here.
		setProperty("lineNumber", startLine);
	}

	public int getSourceStartLine() {
		Object value = getPropertyIfExists("lineNumber");
		// Returns 0 when the property is missing or is not an Integer.
		return (value instanceof Integer) ? (Integer) value : 0;
	}

	public void removeLocation() {
		setSourceResource(0);
		setSourceStartPosition(0);
		setSourceEndPosition(0);
		setSourceStartLine(0);
	}

	/******************************************************************************************
	 * XML Output
	 ******************************************************************************************/

	@Override
	public MetamodelObjectTypeEnum getMetamodelObjectType() {
		return null;
	}

	@Override
	protected void outputUniqueXMLProperties(PrintStream output) throws IOException {
	}

	@Override
	protected void outputUniqueXMLSubElements(PrintStream output, int indentLevel, boolean showIds) throws IOException {
	}

	public ModelObjectKey getKeyData() {
		return null;
	}

	@Override
	protected boolean hasMandatoryInfo() {
		return super.hasMandatoryInfo();
	}

	@Override
	public boolean readyForCleanup() {
		// If we're referencing another object (make sure it's clean)
		if (sourceResourceId > 0) {
			// A referenced resource that is not yet clean blocks cleanup of this object. A
			// resource that cannot be found does not block it.
			IResource resource = getSourceResource();
			if ((resource != null) && !((IModelObjectControl) resource).isClean())
				return false;
		}

		// Check for all other standard conditions
		return super.readyForCleanup();
	}

	@Override
	protected StringBuilder getUniqueToString(StringBuilder sb) {
		sb.append(", source=").append(sourceResourceId);
		return sb;
	}

	@Override
	public boolean matchesKeyData(ModelObjectKey keyData) {
		// Check if states and types match before the rest of the keys
		if (!super.matchesKeyData(keyData))
			return false;

		if (keyData instanceof LocatableObjectKey) {
			LocatableObjectKey locatableKey = (LocatableObjectKey) keyData;

			// Check if source resource matches
			if ((sourceResourceId <= 0) && (locatableKey.getSourceResourceId() > 0))
				return false;

			// Check location
			if (!locatableKey.matchesLocation(sourceResourceId, sourceStartPosition, sourceEndPosition))
				return false;
		}

		return true;
	}

	@Override
	protected boolean getUniqueEquals(AbstractModelObject other) {
		AbstractLocatableModelObject otherLMO = (AbstractLocatableModelObject) other;

		// We can't match them at all
		if ((sourceResourceId > 0) && (sourceResourceId != otherLMO.sourceResourceId))
			return false;
		// Only this object's values constrain the match. If this object has no resource (0), any
		// other resource passes. A negative position acts as a wildcard, but 0 must equal 0
		// exactly.
		if ((sourceStartPosition >= 0) && (sourceStartPosition != otherLMO.sourceStartPosition))
			return false;
		if ((sourceEndPosition >= 0) && (sourceEndPosition != otherLMO.sourceEndPosition))
			return false;

		return true;
	}

	public void copyLocationFrom(ILocatableModelObject anotherObject) {
		if (anotherObject == null) {
			removeLocation();
		} else {
			setSourceResource(anotherObject.getSourceResource());
			setSourceStartPosition(anotherObject.getSourceStartPosition());
			setSourceEndPosition(anotherObject.getSourceEndPosition());
			Object line = anotherObject.getPropertyIfExists("lineNumber");
			// The line is copied only when the other object holds an Integer. Otherwise this
			// object keeps its own line, unlike the null case, which resets it to 0.
			if (line instanceof Integer)
				setSourceStartLine((Integer) line);
		}
	}
}

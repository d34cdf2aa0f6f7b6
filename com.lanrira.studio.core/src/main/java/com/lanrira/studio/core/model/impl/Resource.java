/*
 * Model object for one file, keyed by its name and its path, which keeps its trailing separator.
 * It records the latest update date overall and one per UpdateTypeEnum value. It stores no lists
 * of its own: declared components and associations are queried from the model repository by a
 * LocatableObjectKey holding this resource's id, optionally narrowed to a text position. Deleting
 * it deletes its associations and detaches its components before the base delete. Name and path
 * also feed key matching, equality and the XML output.
 */
package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.DistinctModelObjectKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IDistinctModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.model.LocatableObjectKey;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ResourceKey;
import com.lanrira.studio.core.model.UpdateTypeEnum;
import com.lanrira.studio.core.utils.FullName;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

/**
 * A resource (file) of the model, identified by name and path. Components and associations
 * declared in it point to it by its id.
 */
public class Resource extends AbstractModelObject implements IResource, IResourceControl {

	private static final long serialVersionUID = 4107946372950311285L;

	/** The simple name of the resource (without path). Part of the search key. */
	protected String name = null;

	/** The path of the resource, with its trailing separator. Part of the search key. */
	protected String path = null;

	/** The time of the latest update of any type. */
	protected Date lastUpdate = null;

	/** The time of the latest update of each type, by UpdateTypeEnum ordinal. */
	protected Date[] lastUpdates = new Date[UpdateTypeEnum.values().length];

	/**
	 * Starts with id 0 and no type; setResourceType supplies the type later.
	 */
	public Resource() {
		this(0, null);
	}

	public Resource(int id, IResourceType resourceType) {
		super(id, resourceType);
	}

	public MetamodelObjectTypeEnum getMetamodelObjectType() {
		return MetamodelObjectTypeEnum.ResourceType;
	}

	public IResourceType getResourceType() {
		return (IResourceType) getType();
	}

	public void setResourceType(IResourceType resourceType) {
		setType(resourceType);
	}

	public void setResourceType(int resourceTypeId) {
		setType(resourceTypeId);
	}

	@Override
	protected boolean hasMandatoryInfo() {
		// A resource without both name and path lacks the data its key needs.
		return super.hasMandatoryInfo() && name != null && path != null;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Plain concatenation: the path keeps its trailing separator.
	 */
	public String getFullName() {
		// Path "/p/" and name "build.xml" give "/p/build.xml"; a null part appears as the text
		// "null", so check hasFullName first.
		return path + name;
	}

	public boolean hasFullName() {
		return name != null && path != null;
	}

	public String getPathSeparator() {
		return getType().getPathSeparator();
	}

	public void setNamePath(String name, String path) {
		this.name = name;
		this.path = path;
		// Both parts change together under one CHANGED_NAME_PATH mark.
		markDirty(IDistinctModelObject.CHANGED_NAME_PATH);
	}

	public void setFullName(String fullName) {
		// The separator comes from the resource type, so the type must be set before this call;
		// index 0 of the split is the name and index 1 the path.
		String[] namePath = FullName.splitName(fullName, getPathSeparator());
		setNamePath(namePath[0], namePath[1]);
	}

	public void setFullName(FullName fullName) {
		setNamePath(fullName.getName(), fullName.getPath());
	}

	/**
	 * The text after the last '.', or "" for a name without one.
	 */
	public String getFileExtension() {
		// Taking the last delimiter means, with '.' as FILE_EXT_DELIM, "a.tar.gz" gives "gz",
		// "build.xml" gives "xml" and "Makefile" gives "".
		int delimIndex = (name == null) ? -1 : name.lastIndexOf(FILE_EXT_DELIM);
		return (delimIndex < 0) ? "" : name.substring(delimIndex + 1);
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public Date getLastUpdate(UpdateTypeEnum updateType) {
		// The array has one slot per UpdateTypeEnum value, so each type's ordinal is a valid
		// index; a type never set gives null.
		return lastUpdates[updateType.ordinal()];
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
		markDirty(IResource.CHANGED_LAST_UPDATE);
	}

	public void setLastUpdate(Date lastUpdate, UpdateTypeEnum updateType) {
		lastUpdates[updateType.ordinal()] = lastUpdate;
		// The overall date is overwritten by whichever call came last, so it is the most recent
		// setting, not the greatest date.
		setLastUpdate(lastUpdate);
	}

	/**
	 * Name and path are compared through the key, so a path-prefix key matches by prefix.
	 */
	@Override
	public boolean matchesKeyData(ModelObjectKey searchKey) {
		// Type and id data are checked by the base class first.
		if (!super.matchesKeyData(searchKey)) {
			return false;
		}
		if (searchKey instanceof DistinctModelObjectKey) {
			return ((DistinctModelObjectKey) searchKey).matchesNamePath(name, path);
		}
		// Keys without name and path data match on the base data alone.
		return true;
	}

	@Override
	public ResourceKey getKeyData() {
		ResourceKey key = new ResourceKey();
		super.fillKeyData(key);
		// Null parts are left unset, so the key only carries what is known.
		if (name != null) {
			key.setName(name);
		}
		if (path != null) {
			key.setPath(path);
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	public List<IComponent> getDeclaredComponents() {
		// Needs the id this resource was stored under; the result is whatever the repository
		// returns, possibly null.
		return (List<IComponent>) modelRepository.getObjects(new LocatableObjectKey(MetamodelObjectTypeEnum.ComponentType, getId()));
	}

	/**
	 * @param position a text position in the resource
	 */
	@SuppressWarnings("unchecked")
	public List<IComponent> getDeclaredComponentsAt(int position) {
		// Same query as getDeclaredComponents, narrowed to objects located at the given position.
		return (List<IComponent>) modelRepository.getObjects(new LocatableObjectKey(MetamodelObjectTypeEnum.ComponentType, getId(), position));
	}

	@SuppressWarnings("unchecked")
	public List<IAssociation> getDeclaredAssociations() {
		return (List<IAssociation>) modelRepository.getObjects(new LocatableObjectKey(MetamodelObjectTypeEnum.AssociationType, getId()));
	}

	/**
	 * @param position a text position in the resource
	 */
	@SuppressWarnings("unchecked")
	public List<IAssociation> getDeclaredAssociationsAt(int position) {
		return (List<IAssociation>) modelRepository.getObjects(new LocatableObjectKey(MetamodelObjectTypeEnum.AssociationType, getId(), position));
	}

	public String getDisplayName() {
		String result = (String) getPropertyIfExists(PROPERTY_DISPLAY_NAME);
		// An absent or empty display name falls back to the plain name.
		if (result == null || result.length() == 0) {
			result = getName();
		}
		return result;
	}

	public String getDisplayPath() {
		String result = (String) getPropertyIfExists(PROPERTY_DISPLAY_PATH);
		if (result == null || result.length() == 0) {
			result = getPath();
		}
		return result;
	}

	public String getDisplayFullName() {
		// Each part falls back on its own, so a display path with the plain name is possible.
		return getDisplayPath() + getDisplayName();
	}

	public void setDisplayName(String displayName) {
		setProperty(PROPERTY_DISPLAY_NAME, displayName);
	}

	public void setDisplayNameIfEmpty(String displayName) {
		setPropertyIfEmpty(PROPERTY_DISPLAY_NAME, displayName);
	}

	public void setDisplayPath(String displayPath) {
		setProperty(PROPERTY_DISPLAY_PATH, displayPath);
	}

	public void setDisplayPathIfEmpty(String displayPath) {
		setPropertyIfEmpty(PROPERTY_DISPLAY_PATH, displayPath);
	}

	@Override
	protected boolean getUniqueEquals(AbstractModelObject other) {
		Resource otherResource = (Resource) other;
		// A null name or path on this side matches any value on the other side, while the other
		// side's nulls are not treated that way.
		if (name != null && !name.equals(otherResource.name)) {
			return false;
		}
		if (path != null && !path.equals(otherResource.path)) {
			return false;
		}
		return true;
	}

	@Override
	protected StringBuilder getUniqueToString(StringBuilder sb) {
		sb.append("path=").append(getPath());
		sb.append(", name=").append(getName());
		return sb;
	}

	/**
	 * Deleting a resource deletes the associations it declares and detaches the components it
	 * declares, so that the dangling-objects cleanup can remove them.
	 */
	@Override
	public void delete() {
		// Declared associations are deleted outright, but declared components are only detached;
		// both happen before the base delete.
		List<IAssociation> associations = getDeclaredAssociations();
		if (associations != null) {
			for (IAssociation association : associations) {
				((IModelObjectControl) association).delete();
			}
		}
		List<IComponent> components = getDeclaredComponents();
		if (components != null) {
			for (IComponent component : components) {
				((IComponentControl) component).disassociateFromResource();
			}
		}
		super.delete();
	}

	@Override
	protected void outputUniqueXMLProperties(PrintStream output) throws IOException {
		output.print("name=\"");
		output.print(getName());
		output.print("\" path=\"");
		output.print(getPath());
		output.print('"');
	}

	@Override
	protected void outputUniqueXMLSubElements(PrintStream output, int indentLevel, boolean showIds) throws IOException {
		// Only declared components are written as sub-elements; declared associations are not.
		List<IComponent> components = getDeclaredComponents();
		if (components != null) {
			for (IComponent component : components) {
				component.outputAsXML(output, indentLevel, showIds);
			}
		}
	}
}

/*
 * Implements a metamodel component type that finds, creates or recycles model components by short
 * name and path through the model repository inherited from GenericMetamodelObject. The
 * provideOwnedComponent overloads split a full name and choose a single- or multiple-declaration
 * path by the multipleDeclarations flag. They then stamp the owner resource and start position on
 * the result. provideRelatedComponent returns an active match, recycles a deleted one or creates a
 * new component. finalizeHierarchy copies unset case and declaration flags from the parent before
 * the generic hierarchy step runs.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IComponentTypeControl;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.utils.FullName;

import java.util.Iterator;
import java.util.List;

public class GenericComponentType extends GenericMetamodelObject implements IComponentType, IComponentTypeControl {
	private static final long serialVersionUID = -6542917421119149702L;

	/**
	 * Cache filled lazily by getUniqueComponentsGroupSuperType; null means not yet computed.
	 */
	private IComponentType uniqueComponentsGroupSuperType = null;
	
	private boolean caseSensitiveName = true;
	/**
	 * Each Set flag records an explicit setter call so finalizeHierarchy inherits only values this
	 * type did not set itself; being transient, they read false after deserialization.
	 */
	private transient boolean caseSensitiveNameSet = false;
	private boolean caseSensitivePath = true;
	private transient boolean caseSensitivePathSet = false;
	private boolean multipleDeclarations = false;
	private transient boolean multipleDeclarationsSet = false;
	
	
	public MetamodelObjectTypeEnum getObjectType() {
		return MetamodelObjectTypeEnum.ComponentType;
	}

	public boolean isCaseSensitiveName() {
		return caseSensitiveName;
	}

	public void setCaseSensitiveName(boolean caseSensitiveName) {
		this.caseSensitiveName = caseSensitiveName;
		caseSensitiveNameSet = true;
	}

	public boolean isCaseSensitivePath() {
		return caseSensitivePath;
	}
	
	public void setCaseSensitivePath(boolean caseSensitivePath) {
		this.caseSensitivePath = caseSensitivePath;
		caseSensitivePathSet = true;
	}

	public boolean isMultipleDeclarations() {
		return multipleDeclarations;
	}

	public void setMultipleDeclarations(boolean multipleDeclarations) {
		this.multipleDeclarations = multipleDeclarations;
		multipleDeclarationsSet = true;
	}

	/**
	 * Returns the first unique supertype of this component type.
	 * Returns this object if it is itself unique.
	 * @return unique supertype
	 */
	private IComponentType getUniqueComponentsGroupSuperType() {
		// Computed once. A unique type heads its own group; otherwise the first unique entry in
		// getAscendants() is used, and since setParent adds the parent before its ascendants the
		// nearest wins. Example: chain C to B to A with B unique gives ascendants [B, A], so C
		// maps to B.
		if (uniqueComponentsGroupSuperType == null) {
			if (isUnique())
				uniqueComponentsGroupSuperType = this;
			else {
				Iterator<IMetamodelObject> iterator = getAscendants().iterator();
				while (iterator.hasNext() && uniqueComponentsGroupSuperType == null) {
					IComponentType superType = (IComponentType) iterator.next();
					if (superType.isUnique())
						uniqueComponentsGroupSuperType = superType;
				}
			}
		}
		// Precondition: this type or one of its ascendants is unique.
		assert (uniqueComponentsGroupSuperType != null);
		return uniqueComponentsGroupSuperType;
	}
	
	public IComponent getComponent(String fullName) {
		ComponentKey keyData = new ComponentKey(this, fullName);
		return (IComponent) retreiveModelObject(keyData);
	}
	
	public IComponentControl provideOwnedComponent(String fullName, IResource ownerResource) {
		// Index 0 is passed as the short name and index 1 as the path; the position defaults to 0.
		String[] namePath = FullName.splitName(fullName, getPathSeparator());
		return provideOwnedComponent(namePath[0], namePath[1], ownerResource, 0);
	}

	public IComponentControl provideOwnedComponent(String fullName, IResource ownerResource, int position) {
		String[] namePath = FullName.splitName(fullName, getPathSeparator());
		return provideOwnedComponent(namePath[0], namePath[1], ownerResource, position);
	}

	public IComponentControl provideOwnedComponent(String shortName, String path, IResource ownerResource) {
		return provideOwnedComponent(shortName, path, ownerResource, 0);
	}

	public IComponentControl provideOwnedComponent(String shortName, String path, IResource ownerResource, int position) {
		assert (ownerResource != null);
		
		// In the multiple-declarations branch a component is reused only from the same owner
		// resource or newly created; otherwise one component per name is shared through the unique
		// supertype.
		IComponentControl result = multipleDeclarations ?
				provideOwnedComponentMultipleDeclarations(shortName, path, ownerResource, position) :
					provideOwnedComponentSingleDeclaration(shortName, path, ownerResource);
		if (result != null && ownerResource != null) {
			// Applied after either branch, so these values override whatever the branch left on
			// the component.
			result.setSourceResource(ownerResource);
			result.setSourceStartPosition(position);
		}
		return result;
	}

	private IComponentControl provideOwnedComponentSingleDeclaration(String shortName, String path, IResource ownerResource) {
		// the component is looked up through the unique supertype
		// of this component type
		IComponentControl result = (IComponentControl) getUniqueComponentsGroupSuperType().provideRelatedComponent(shortName, path);
		// When the shared component has a different source resource, an unowned one is claimed.
		// Otherwise that resource is deleted and the lookup restarts through the three-argument
		// overload, which uses position 0 before this method's caller sets the real position.
		if (!checkResourceMatch(ownerResource, result.getSourceResource())) {
			if (result.getSourceResource() == null)
				result.setSourceResource(ownerResource);
			else {
				((IResourceControl) result.getSourceResource()).delete();
				result = provideOwnedComponent(shortName, path, ownerResource);
			}
		}
		// Types are compared by id; the component takes this type when it was stored under another
		// type of the group.
		if (result.getType().getId() != getId())
			result.setType(this);
		return result;
	}

	private IComponentControl provideOwnedComponentMultipleDeclarations(String shortName, String path, IResource ownerResource, int position) {
		IComponentControl result = null;
		result = searchRealComponentToRecycle(shortName,
				path, ownerResource, position);
		if (result != null)
			result = (IComponentControl) recycleModelObject(result);
		else
			result = (IComponentControl) createModelObject();
		// Name and path are set both on a recycled object and on a freshly created one.
		result.setNamePath(shortName, path);
		return result;
	}

	private IComponentControl searchRealComponentToRecycle(String shortName, String path, IResource ownerResource, int position) {
		IComponentControl result = null;
		ComponentKey searchKey = new ComponentKey(this, shortName, path);
		// This type match plus the toRecycle state lets a deleted component of a type above or
		// below this one in the hierarchy be reused.
		searchKey.setTypeMatch(TypeMatch.EqualOrAboveOrBelow);
		searchKey.setStateMatch(ModelObjectKey.StateMatch.toRecycle);
		List<IComponent> foundComponents = searchKey.retreiveComponents();
		if (foundComponents != null) {
			for (IComponent foundComponent : foundComponents) {
				// take the first recyclable component owned by the same resource
				if (((IComponentControl) foundComponent).isRecyclable()) {
					// Relies on ownerResource being non-null, as asserted by the public overload.
					if (ownerResource.equals(foundComponent.getSourceResource())) {
						result = (IComponentControl) foundComponent;
						break;
					}
				}
			}
		}
		return result;
	}

	private boolean checkResourceMatch(IResource resource1, IResource resource2) {
		// Two nulls match and a single null does not; otherwise ids decide, so distinct instances
		// with equal ids count as the same resource.
		if (resource1 == null || resource2 == null) {
			if (resource1 == resource2) 
				return true;
			else
				return false;
		}
		if (resource1.getId() == resource2.getId())
			return true;
		return false;
	}

	public IComponent provideRelatedComponent(String fullName) {
		String[] namePath = FullName.splitName(fullName, getPathSeparator());
		return provideRelatedComponent(namePath[0], namePath[1], TypeMatch.EqualOrAboveOrBelow);
	}

	public IComponent provideRelatedComponent(String shortName, String path) {
		return provideRelatedComponent(shortName, path, TypeMatch.EqualOrAboveOrBelow);
	}
	
	public IComponent provideRelatedComponent(String shortName, String path, TypeMatch typeMatch) {
		IComponentControl result = (IComponentControl) provideRelatedComponentByNameType(shortName, path, typeMatch);
		// if the found component's type is a supertype of this type
		// the component gets this (more specific) type
		if (TypeMatch.Above.matchTypes(this, result.getType()))
			result.setType(this);
		return result;
	}

	private IComponent provideRelatedComponentByNameType(String shortName, String path, TypeMatch typeMatch) {
		ComponentKey searchKey = new ComponentKey(this, shortName, path);
		searchKey.setTypeMatch(typeMatch);
		// State any makes deleted components visible so they can be recycled below; with multiple
		// declarations only Virtual declarations are searched.
		searchKey.setStateMatch(ModelObjectKey.StateMatch.any);
		if (multipleDeclarations)
			searchKey.setDeclarationStatus(IComponent.DeclarationStatus.Virtual);
		IComponentControl currentComponent = (IComponentControl) retreiveModelObject(searchKey);
		IComponentControl result = null;
		if (currentComponent != null) {
			// A found component that is neither active nor recyclable falls through to creating a
			// new object.
			if (currentComponent.isActive())
				result = currentComponent;
			else if (currentComponent.isRecyclable()) {
				result = (IComponentControl) recycleModelObject(currentComponent);
				result.setNamePath(shortName, path);
			}
		}
		if (result == null) {
			result = (IComponentControl) createModelObject();
			result.setNamePath(shortName, path);
		}
		return result;
	}

	/**
	 * Sets some hierarchy dependent values (to be used only once when
	 * repository is completely loaded).
	 */
	@Override
	public void finalizeHierarchy() {
		// A root type keeps its field defaults: case-sensitive name and path, single declaration.
		if (getParent() != null) {
			IComponentType parentComponent = (IComponentType) getParent();
			if (!caseSensitiveNameSet)
				setCaseSensitiveName(parentComponent.isCaseSensitiveName());
			if (!caseSensitivePathSet)
				setCaseSensitivePath(parentComponent.isCaseSensitivePath());
			if (!multipleDeclarationsSet)
				setMultipleDeclarations(parentComponent.isMultipleDeclarations());
		}
		// Runs after the flags are inherited because the super call recurses into children, so
		// each child reads this type's already-resolved values.
		super.finalizeHierarchy();
	}

}

/*
 * Provides association model objects of this association type by reusing, recycling or creating
 * them, and derives the type's category from its place in the type hierarchy. provideAssociation
 * tries an existing association when the type is unique, otherwise falls back to
 * createOrRecycleAssociation, then sets the update type on the result. finalizeHierarchy fixes the
 * category once the parent chain is in place.
 */
package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IAssociationTypeControl;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.LocatableObjectKey;
import com.lanrira.studio.core.model.UpdateTypeEnum;

import java.util.List;

public class GenericAssociationType extends GenericMetamodelObject implements
		IAssociationType, IAssociationTypeControl {

	private static final long serialVersionUID = -1439269955511659894L;

	private AssociationCategory associationCategory = null;

	@Override
	public MetamodelObjectTypeEnum getObjectType() {
		return MetamodelObjectTypeEnum.AssociationType;
	}

	public IAssociationControl provideAssociation(IComponent fromComponent,
			IComponent toComponent, IResource ownerResource) {
		return provideAssociation(fromComponent, toComponent, ownerResource,
				UpdateTypeEnum.AnalyzeDeclarations);
	}

	/**
	 * A unique type keeps one association per from/to pair, so a found one is reused and, when an
	 * owner is given, moved to that owner; otherwise one is recycled or created.
	 */
	public IAssociationControl provideAssociation(IComponent fromComponent,
			IComponent toComponent, IResource ownerResource,
			UpdateTypeEnum updateType) {
		assert (fromComponent != null);
		assert (toComponent != null);
		IAssociationControl result = null;
		if (isUnique()) {
			result = searchForExistingAssociation(fromComponent, toComponent);
			if ((result != null) && (ownerResource != null)) {
				alignResourceMatch(result, ownerResource);
			}
		}
		if (result == null) {
			result = createOrRecycleAssociation(fromComponent, toComponent,
					ownerResource);
		}
		if (result != null) {
			result.setUpdateType(updateType);
		}
		return result;
	}

	/**
	 * An association with no source gets the owner silently; one whose source has a different id
	 * is taken over and a warning is logged.
	 */
	private void alignResourceMatch(IAssociationControl existingAssociation,
			IResource ownerResource) {
		IResource currentResource = existingAssociation.getSourceResource();
		if (currentResource == null) {
			existingAssociation.setSourceResource(ownerResource);
		} else {
			if (currentResource.getId() != ownerResource.getId()) {
				existingAssociation.setSourceResource(ownerResource);
				logger.warn(new StringBuilder()
						.append("Taken ownership on existing association: ")
						.append(existingAssociation).append(", new owner: ")
						.append(ownerResource).toString());
			}
		}
	}

	/**
	 * The key combines this type with both endpoints, and the assertion holds that uniqueness
	 * allows at most one hit.
	 */
	private IAssociationControl searchForExistingAssociation(
			IComponent fromComponent, IComponent toComponent) {
		assert (isUnique());
		IAssociationControl result = null;
		AssociationKey searchKey = new AssociationKey(this, fromComponent,
				toComponent);
		List<? extends IModelObject> retreiveModelObjects = retreiveModelObjects(searchKey);
		if ((retreiveModelObjects != null) && (!retreiveModelObjects.isEmpty())) {
			assert (retreiveModelObjects.size() == 1);
			result = (IAssociationControl) retreiveModelObjects.get(0);
		}
		return result;
	}

	/**
	 * With an owner, this type's recyclable objects for the owner's id are candidates, and the one
	 * with the smallest source start position is reused: candidates at 120 and 40 give the one at
	 * 40. Without an owner or candidates, a new object is created. Either way both endpoints are
	 * set, and the source resource only when an owner is given.
	 */
	public IAssociationControl createOrRecycleAssociation(
			IComponent fromComponent, IComponent toComponent,
			IResource ownerResource) {
		IAssociationControl result = null;
		if (ownerResource != null) {
			LocatableObjectKey searchKey = LocatableObjectKey
					.searchToRecycle(this, ownerResource.getId());
			List<IAssociation> assocsToRecycle = (List<IAssociation>) retreiveModelObjects(searchKey);
			if (assocsToRecycle != null) {
				for (IAssociation currAssocToRecycle : assocsToRecycle) {
					if ((result == null)
							|| (result.getSourceStartPosition() > currAssocToRecycle
									.getSourceStartPosition())) {
						result = (IAssociationControl) currAssocToRecycle;
					}
				}
			}
		}
		if (result != null) {
			result = (IAssociationControl) recycleModelObject(result);
		} else {
			result = (IAssociationControl) createModelObject();
		}
		result.setFromComponent(fromComponent);
		result.setToComponent(toComponent);
		if (ownerResource != null) {
			result.setSourceResource(ownerResource);
		}
		return result;
	}

	public AssociationCategory getAssociationCategory() {
		return associationCategory;
	}

	@Override
	public void finalizeHierarchy() {
		super.finalizeHierarchy();
		initializeAssociationCategory();
	}

	/**
	 * Walks to the root of the hierarchy while keeping the node one step below it, and that node's
	 * name selects the category. For X under "Uses" under root R, before ends at "Uses"; if this
	 * type is the root, its own name is used. No matching name gives Unknown and a warning.
	 */
	private void initializeAssociationCategory() {
		IAssociationType before = this;
		IAssociationType current = this;
		while (current.getParent() != null) {
			before = current;
			current = (IAssociationType) current.getParent();
		}
		String beforeTypeName = before.getName();
		for (AssociationCategory category : AssociationCategory.values()) {
			if (category.getTypeName().equals(beforeTypeName)) {
				associationCategory = category;
				break;
			}
		}
		if (associationCategory == null) {
			logger.warn(new StringBuilder()
					.append("Failed to find AssociationCategory for type, check metamodel, type: ")
					.append(this).toString());
			associationCategory = AssociationCategory.Unknown;
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder()
						.append("Initialized AssociationCategory for type, type: ")
						.append(getName()).append(", category: ")
						.append(associationCategory).toString());
			}
		}
	}
}

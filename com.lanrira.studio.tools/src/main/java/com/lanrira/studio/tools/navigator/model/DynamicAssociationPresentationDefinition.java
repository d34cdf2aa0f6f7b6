/*
 * Derives associations on the fly: a subclass supplies an ad-hoc ModelObjectKey for the main
 * component, and each other component the key retrieves becomes a VirtualAssociation with it,
 * oriented by getDirection. initializeUsing must run first, since it resolves the association type
 * given to every virtual association. Empty outcomes are returned as null rather than as empty
 * lists.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicAssociationPresentationDefinition
		extends
		AssociationPresentationDefinition {
	
	/**
	 * Set only when the comparison yields exactly one metamodel object that is an
	 * IAssociationType; otherwise it stays null.
	 */
	private IAssociationType associationType = null;
	
	@Override
	public void initializeUsing(IMetamodelRepository metamodelRepository) {
		super.initializeUsing(metamodelRepository);
		initializeAssociationType();
	}
	
	private void initializeAssociationType() {
		TypeComparison associationTypeComparison = getAssociationTypeComparison();
		if (associationTypeComparison != null) {
			IMetamodelObject[] objectTypes = associationTypeComparison.getObjectTypes();
			// Each rejected case just logs and leaves associationType null, which later makes
			// createAssociation return null for every pair.
			if (objectTypes == null || objectTypes.length == 0)  {
				logger.warn("No association type defined, presentation group disabled");				
			}
			else if (objectTypes.length > 1) {
				logger.warn("Too many association type defined, presentation group disabled");
			}
			else if (!(objectTypes[0] instanceof IAssociationType)) {
				logger.warn("Too metamodel object type, presentation group disabled");
			}
			else {
				associationType = (IAssociationType) objectTypes[0];
			}
		}
	}
	
	protected ModelObjectKey generateKey(IComponentType metamodelObject, TypeMatch typeMatch) {
		ModelObjectKey result = new ModelObjectKey(metamodelObject);
		result.setTypeMatch(typeMatch);
		return result;
	}
	
	@Override
	public List<IAssociation> findMatchingAssociations(IComponent mainComponent, List<IAssociation> allAssociations) {
		List<IAssociation> results = null;
		// allAssociations is not consulted; a null key from the subclass yields a null result.
		ModelObjectKey adhocKey = generateAdhocKey(mainComponent);
		if (adhocKey != null) {
			results = createAssociationsForKey(adhocKey, mainComponent);
		}
		return results;
	}
	
	protected abstract ModelObjectKey generateAdhocKey(IComponent mainComponent);
	
	private List<IAssociation> createAssociationsForKey(ModelObjectKey key, IComponent mainComponent) {
		List<IAssociation> result = null;
		// The cast is unchecked, so elements are only checked as IComponent when the loop reads
		// them.
		List<IComponent> foundObjects = (List<IComponent>) key.retreiveModelObjects();
		if (foundObjects != null && !foundObjects.isEmpty()) {
			result = createAssociationsForMatchingComponents(mainComponent, foundObjects);
		}
		return result;
	}

	protected List<IAssociation> createAssociationsForMatchingComponents(IComponent mainComponent, List<IComponent> foundObjects) {
		List<IAssociation> result = null;
		for (IComponent foundObject : foundObjects) {
			// Skips the main component itself; the list is allocated on the first hit with room
			// for all found objects, e.g. three found including the main one gives capacity three
			// holding two.
			if (foundObject.getId() != mainComponent.getId()) {
				IAssociation newAssociation = createAssociation(mainComponent, foundObject);
				if (newAssociation != null) {
					if (result == null) {
						result = new ArrayList<IAssociation>(foundObjects.size());
					}
					result.add(newAssociation);
				}
			}
		}
		return result;
	}

	protected IAssociation createAssociation(IComponent mainComponent, IComponent foundObject) {
		IAssociation result = null;
		// With no comparison configured, associations are built with a null type; with one, a
		// failed type resolution blocks them all.
		if (associationType == null && getAssociationTypeComparison() != null) {
			return result;
		}
		// Inbound makes the found component the source; Outbound makes the main component the
		// source.
		switch(getDirection()) { 
		case Inbound:
			result = new VirtualAssociation(associationType, foundObject, mainComponent);
			break;
		case Outbound:
			result = new VirtualAssociation(associationType, mainComponent, foundObject);
			break;
		}
		return result;
	}

	
	@Override
	public boolean isContributingAssociations() {
		return true;
	}

}

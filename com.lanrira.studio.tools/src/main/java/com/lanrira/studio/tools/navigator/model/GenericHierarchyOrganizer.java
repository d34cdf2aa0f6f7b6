/*
 * Nests a flat list of adapters into a tree along associations of one hierarchical type. Setters
 * configure it, then initialize, also reached through performLateInitialization, builds the type
 * comparison; organizeObjects first links every hierarchical adapter under its parents found in
 * the list, then returns only adapters without a parent plus all non-hierarchical ones.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.system.ILateInitializer;

import java.util.ArrayList;
import java.util.List;

public class GenericHierarchyOrganizer extends AbstractObjectOrganizer implements ILateInitializer {
	
	private IMetamodelRepository metamodelRepository = null;
	private String hierarchicalAssociationType = null;
	private TypeComparison hierarchicalAssociationTypeComparison = null;
	private AssociationDirection direction = null;
	

	
	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}

	public void setHierarchicalAssociationType(String hierarchicalAssociationType) {
		this.hierarchicalAssociationType = hierarchicalAssociationType;
	}

	public void setHierarchicalAssociationTypeComparison(TypeComparison hierarchicalAssociationTypeComparison) {
		this.hierarchicalAssociationTypeComparison = hierarchicalAssociationTypeComparison;
	}

	public void setDirection(AssociationDirection direction) {
		this.direction = direction;
	}

	public void performLateInitialization() {
		initialize();
	}
	
	/**
	 * An injected comparison wins and the type name is ignored; otherwise the name becomes an
	 * EqualOrBelow comparison, so subtypes of the named type also count. Without a repository
	 * nothing is built.
	 */
	public void initialize()
	{
		if (metamodelRepository == null)
		{
			logger.error("Metamodel Repository not set");
		}
		else if (hierarchicalAssociationTypeComparison == null)
		{
			if (hierarchicalAssociationType == null)
			{
				logger.warn("no hierarchical association type defined");
			}
			else
			{
				hierarchicalAssociationTypeComparison = new TypeComparison(MetamodelObjectTypeEnum.AssociationType, hierarchicalAssociationType, TypeMatch.EqualOrBelow);							
				hierarchicalAssociationTypeComparison.initializeUsing(metamodelRepository);
			}
		}
	}

	@Override
	public List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> flatList) {
		// Without a comparison the organizer passes the list through unchanged.
		if (hierarchicalAssociationTypeComparison == null)
		{
			return flatList;
		}
		
		List<IObjectAdapter> topLevelElements = new ArrayList<IObjectAdapter>();
		// All links are made before any top-level check, since a child may precede its parent.
		// Example: [A, B, C] with B matching-associated to A and C not hierarchical yields [A, C],
		// with B nested under A.
		for (IObjectAdapter currentObject : flatList) {
			if (currentObject instanceof IHierarchicalObjectAdapter)
			{
				connectObjectToParent((IHierarchicalObjectAdapter)currentObject, flatList);				
			}
		}
		for (IObjectAdapter currentObject : flatList) {
			if (currentObject instanceof IHierarchicalObjectAdapter)
			{
				// Parent state is read from the adapter; this class itself only calls addSubObject
				// on the parent and never setParentObject.
				if (((IHierarchicalObjectAdapter)currentObject).getParentObject() == null)
				{
					topLevelElements.add(currentObject);
				}
			}
			else
			{
				topLevelElements.add(currentObject);
			}
		}
		return topLevelElements;
	}
	
	private void connectObjectToParent(IHierarchicalObjectAdapter currentObject, List<? extends IObjectAdapter> flatList) {
		if (currentObject.getObject() instanceof IComponent)
		{
			List<IAssociation> relevantAssociations = ((IComponent)currentObject.getObject()).getAssociations(direction);
			if (relevantAssociations != null)
			{
				for (IAssociation association : relevantAssociations) {
					if (hierarchicalAssociationTypeComparison.matchesType(association.getType()))
					{
						// The parent is the component at the opposite end from the one being
						// placed; if it is absent from the list or not hierarchical, no link is
						// made.
						IObjectAdapter parent = findComponentInList(association.getComponent(direction.reverse()), flatList);
						if (parent != null && parent instanceof IHierarchicalObjectAdapter)
						{
							((IHierarchicalObjectAdapter)parent).addSubObject(currentObject);
						}
					}
				}				
			}
		}
	}

	private IObjectAdapter findComponentInList(IComponent component, List<? extends IObjectAdapter> flatList) {
		for (IObjectAdapter objectAdapter : flatList) {
			// Matches by reference, so the association must return the very instance the adapter
			// wraps.
			if (objectAdapter.getObject() == component)
			{
				return objectAdapter;
			}
		}
		return null;
	}


}

package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.LinkedList;
import java.util.List;

public class AssociationPresentationDefinition
extends
AbstractAssociationPresentationDefinition {
    
    /**
     * A type list from configuration. It is turned into a TypeComparison only in initializeUsing.
     */
    private String associationTypes = null;
    
    private TypeComparison associationTypeComparison = null;
    
    public void setAssociationTypes(String associationTypes) {
        this.associationTypes = associationTypes;
    }
    
    public void setAssociationTypeComparison(TypeComparison associationTypeComparison) {
        this.associationTypeComparison = associationTypeComparison;
    }
    
    protected TypeComparison getAssociationTypeComparison() {
        return associationTypeComparison;
    }

    @Override
    public void initializeUsing(IMetamodelRepository metamodelRepository) {
        if (associationTypes != null) {
            if (associationTypeComparison != null) {
                logger.warn("Both associationTypes and associationTypeComparison defined, using the later");
            } else {
                associationTypeComparison = new TypeComparison(MetamodelObjectTypeEnum.AssociationType, associationTypes);
            }
        } else if (associationTypeComparison == null) {
            associationTypeComparison = TypeComparison.ANY_TYPE;
        }
        // Only resolved against the metamodel when a repository is supplied.
        if (metamodelRepository != null
                && associationTypeComparison != null) {
            associationTypeComparison.initializeUsing(metamodelRepository);
        }
        // Runs last, so the superclass sees the final associationTypeComparison.
        super.initializeUsing(metamodelRepository);
    }
    
    @Override
    protected String getAssociationsSignature() {
        return associationTypeComparison.getSignature();
    }
    
    @Override
    public String getAssociationsDescription() {
        return associationTypeComparison.getDescription();
    }

    /**
     * Returns true in case given object matches the definitions for this presentation, i.e. associationType is
     * equals to one of the definition associationType, or associationsType is not defined in the definition.
     *
     * @param associationType the associationType to match
     * @return true in case given object matches the definitions for this presentation
     */
    public boolean matchesAssociationType(IAssociationType associationType) {
        assert associationType != null;
        return associationTypeComparison.matchesType(associationType);
    }

    /**
     * Finds all matching associations to the definition.
     *
     * @param mainComponent the mainComponent
     * @param allAssociations the allAssociations
     * @return list of filtered associations matching the definition
     */
    @Override
    public List<IAssociation> findMatchingAssociations(IComponent mainComponent, List<IAssociation> allAssociations) {
        List<IAssociation> matchingAssociations = new LinkedList<IAssociation>();

        for (IAssociation association : allAssociations) {
            if (matchesAssociationType(association.getAssociationType())) {
                matchingAssociations.add(association);
            }
        }
        return matchingAssociations;
    }
}

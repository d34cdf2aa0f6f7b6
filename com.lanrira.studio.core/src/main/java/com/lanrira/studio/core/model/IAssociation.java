package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IAssociationType;

/**
 * Represents a relationship between two individual components of the model.  This relationship comes
 * in the form of a FROM and TO relationship.  The FROM direction is defined as the IComponent
 * that sources the relationship.  For instance a program class may use a database table.  This would 
 * be expressed as follows:<br>
 * FROM: program class - [TO: database table]
 */
public interface IAssociation extends IModelObject, ILocatableModelObject {
	
	/** Flag indicating FROM and TO components have changed. */
	public static final int CHANGED_FROM_TO = 1537;
	
	/** Gets the association type of this relationship.  This value ultimately
	 *  defines what the relationship means.
	 * @return the relationship type of the association.
	 */
	abstract public IAssociationType getAssociationType();
	
	/** Gets the IComponent that acts as the source of this relationship
	 * @return the source IComponent
	 */
	abstract public IComponent getFromComponent();
	
	/** Gets the IComponent that acts as the target of this relationship
	 * @return the target IComponent
	 */
	abstract public IComponent getToComponent();
	
	
	/**
	 * Gets the component key field within the key data of this associations.
	 * 
	 * @param direction
	 * @return the component specified in the key data for the association.
	 */
	abstract public IComponent getComponent(AssociationDirection direction);
	
	
	/** Gets the definition of how to distinguish this relationship from other 
	 * associations.   
	 * @return Key that
	 * provides values that distinguish one association from another.
	 */
	abstract public AssociationKey getKeyData();
	

	/**
	 * @return the update type of the association.
	 */
	abstract public UpdateTypeEnum getUpdateType();
	
	
	/**
	 * Get the search path (if any) that adjusted the score of this association.
	 * @return the search path that adjust the score of this association.
	 */
  abstract public ISearchPath getSearchPath();
  
}

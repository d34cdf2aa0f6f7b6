package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;

import java.util.List;

/**
 * Represents an individual element within the repository model that 
 * can participate in a relationship with other components.  For example a 
 * class can participate in a relationship with other classes, or a
 * resource such as a file containing a programming language.
 * <p>
 * Note that components are defined by their intent to state that one element uses
 * another element.  This is somewhat different from a resource which is defined as an 
 * actual file available within the repository file system.
 * <p>
 * <b>Declaration</b><br>
 * A component can be set to represent an actual element within the repository
 * or a virtual element that is not included in the repository.
 * This attribute of a component is known as its <i>Declaration</i>.
 */
public interface IComponent extends IDistinctModelObject, ILocatableModelObject {
	
	/** Flag indicating that a query has been added or changed. */
	public static final int CHANGED_QUERY_DATE = 1281;

	
	/**
	 * Returns the type of this component.
	 * 
	 * @return the type of the component
	 */
	abstract public IComponentType getComponentType();
	

	/**
	 * Returns the key data that can be used to retrieve the local identifiers used
	 * by the class.   
	 * 
	 * @return an object containing the key data for this component.
	 */
	abstract public ComponentKey getKeyData();
	
	
	/** 
	 * Get a list of all the associations that use this component as the target.
	 * @return list of all associations using this component as the target
	 */
	abstract public List<IAssociation> getAssociationsTo();
	
	/**
	 * Return the associations that use this component as the target.
	 * Filtered by the supplied association type
	 * @param associationType the type of relationship to include in the results
	 * @return list of all associations using this component as the target
	 * and matching the supplied association type.
	 */
	abstract public List<IAssociation> getAssociationsTo(IAssociationType associationType);
	
	/** 
	 * Get a list of all the associations that use this component as the source.
	 * @return list of all associations using this component as the source
	 */
	abstract public List<IAssociation> getAssociationsFrom();
	
	
	/**
	 * Return the associations that use this component as the source.
	 * Filtered by the supplied association type
	 * @param associationType the type of relationship to include in the results
	 * @return list of all associations using this component as the source
	 * and matching the supplied association type.
	 */
	abstract public List<IAssociation> getAssociationsFrom(IAssociationType associationType);


	/**
	 * Return the associations that use this component as the source or target
	 * depending on the association direction provided.
	 * @param direction the direction of the associations to include in the results
	 * @return list of all associations using this component in the supplied direction.
	 */
	abstract public List<IAssociation> getAssociations(AssociationDirection direction);

	/**
	 * Return the associations that use this component as the source or target
	 * depending on the association direction provided.
	 * @param direction the direction of the associations to include in the results
	 * @param associationType the type of relationship to include in the results
	 * @return list of all associations using this component as the source or target
	 * and matching the supplied association direction and type.
	 */
	abstract public List<IAssociation> getAssociations(AssociationDirection direction, IAssociationType associationType);


	/**
	 * Get the declaration status of the component.  This
	 * can be one of:<br>
	 * 
	 * Real - does exist in the repository.
	 * Virtual - does not exist in the repository.
	 * 
	 * @return the declaration status of the component.
	 */
	abstract public DeclarationStatus getDeclarationStatus();


  /**
   * @return the query data for the component.
   */
  abstract public String getQueryData();


  /**
   * Enum Indicating the declaration status of a component.
   */
	public enum DeclarationStatus {

		/** Indicates that the component definitely represents an item within the repository */
		Real(true), 
		
		/** Indicates that the component definitely does not represent an item within the repository */
		Virtual(false);
 
		/**
		 * Only Real requires a resource. These fields are not final and are visible to the whole
		 * package, and each enum constant is a single shared instance, so changing a field changes
		 * it for every user.
		 */
		boolean requiresResource;
		String code;

		/**
		 * The code comes from the constant's name: Real gives "R" and Virtual gives "V". Renaming
		 * a constant changes its code. A new constant with an existing initial would share that
		 * code, so codes would no longer tell constants apart.
		 */
		private DeclarationStatus(boolean requiresResource) {
			this.requiresResource = requiresResource;
			// the code is the first letter of the constant name
			this.code = String.valueOf(this.name().charAt(0));
		}


		/**
		 * @return the code
		 */
		public String getCode() {
			return code;
		}


		/**
		 * @return the requiresResource
		 */
		public boolean isRequiresResource() {
			return requiresResource;
		}
		
		/**
		 * This returns the same value as requiresResource, so only Real components count as
		 * locatable.
		 */
		public boolean isLocatable(){
		  return requiresResource;
		}
	}


}

package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

import java.util.List;

/**
 * Keys for searching and retrieving objects from the model.
 * 
 * Keys may be used in after-parsing to find elements or in pre-parsing to store information about expected elements
 * (for resolving cross referencing issues).
 * 
 * During the parsing process, at the first phase, if a key VALUE resolves to a single object model element then it can
 * be used further in the parsing process. But keys also represent apposed "Beginnings" of connections and are used to
 * resolve the "Endings" of the connections. In this phase they can be used instead of the element itself.
 * 
 * If an element needs to be retrieved via a more complex query then a key mechanisms provides the apposed "Beginning"
 * of the search/retrieve query, that could be resolved at the "Ending" of the query. Since a key value element is
 * located in the model, it can also be used as a cache by the value resolving mechanics.
 * 
 * E.g. Element A has a Feature reference elm in Model M.
 * 
 * During Parsing
 * ModelObject obj = M.getOrCreateModelObject(ModelObjectKey);
 * ...
 * obj.addFeatureElement(elm)
 * 
 * During After Parsing
 * R'esultingObject' = elm.getFeatureElement();
 */
public class ModelObjectKey {

	/**
	 * This defines how the state of the model objects impact the matching to the keys. (Most will match only to active
	 * objects except for cleanup)
	 */
	public enum StateMatch {

		any {
			@Override
			public boolean matchesState(ModelObjectStateEnum state) {
				// Includes Removed objects.
				return true;
			}

			@Override
			public boolean matchesActiveStates() {
				return true;
			}

			@Override
			public boolean matchesInactiveStates() {
				return true;
			}
		},

		activeOnly {
			@Override
			public boolean matchesState(ModelObjectStateEnum state) {
				return state.isActive();
			}

			@Override
			public boolean matchesActiveStates() {
				return true;
			}

			@Override
			public boolean matchesInactiveStates() {
				return false;
			}
		},

		toRecycle {
			@Override
			public boolean matchesState(ModelObjectStateEnum state) {
				// Recycled is also inactive but is not matched here, although
				// matchesInactiveStates() returns true. Use matchesState for the exact check.
				if (state == ModelObjectStateEnum.Deleted)
					return true;
				return false; // No other states are implicitly matched
			}

			@Override
			public boolean matchesActiveStates() {
				return false;
			}

			@Override
			public boolean matchesInactiveStates() {
				return true;
			}
		};

		public abstract boolean matchesState(ModelObjectStateEnum state);

		public abstract boolean matchesActiveStates();

		public abstract boolean matchesInactiveStates();
	}

	// Search Arguments
	protected int id = 0; // this also means a resolve is actually needed
	protected IMetamodelObject type = null;
	protected MetamodelObjectTypeEnum generalType = null;

	// Define the lookup type
	protected TypeMatch typeMatch = TypeMatch.EqualOrBelow;

	// State to match
	protected StateMatch stateMatch = StateMatch.activeOnly;

	// Constructors
	public ModelObjectKey() {

	}

	public ModelObjectKey(IMetamodelObject type, int id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * Creating a key from an old-fashion enumerated type
	 */
	public ModelObjectKey(MetamodelObjectTypeEnum generalType, int id) {
		this.generalType = generalType;
		this.id = id;
	}

	public ModelObjectKey(MetamodelObjectTypeEnum generalType) {
		this.generalType = generalType;
	}

	public ModelObjectKey(IMetamodelObject type) {
		this.type = type;
	}

	// Setters & Getters
	public IMetamodelObject getType() {
		return type;
	}

	public void setType(IMetamodelObject type) {
		this.type = type;
	}

	public MetamodelObjectTypeEnum getGeneralType() {
		// An explicit general type takes precedence over the type's own object type, even when the
		// two differ; with neither set the key has no general type.
		return generalType != null ? generalType : (type != null ? type.getObjectType() : null);
	}

	public void setGeneralType(MetamodelObjectTypeEnum generalType) {
		this.generalType = generalType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TypeMatch getTypeMatch() {
		return typeMatch;
	}

	public List<IMetamodelObject> getMatchingTypes() {
		List<IMetamodelObject> result = null;
		if (type != null) {
			result = typeMatch.getMatchingTypes(type);
		}
		return result;
	}

	public void setTypeMatch(TypeMatch typeMatch) {
		this.typeMatch = typeMatch;
	}

	public StateMatch getStateMatch() {
		return stateMatch;
	}

	public boolean stateMatchesState(ModelObjectStateEnum state) {
		return stateMatch.matchesState(state);
	}

	public void setStateMatch(StateMatch stateMatch) {
		// Only activeOnly is accepted from keys whose supportsCompareByCode() returns false. The
		// base class returns true, so it accepts any StateMatch.
		if (stateMatch != StateMatch.activeOnly && !supportsCompareByCode()) {
			throw new UnsupportedOperationException("Key does not support CompareByCode, thus can only match active elements");
		}
		this.stateMatch = stateMatch;
	}

	// ------------------------ MATCHING ---------------------------------

	// This function assumes to operate withing a context of a single object
	// In the context of multi objects operation :
	// From the 3 elements (type, general type, id), if id is given, it will uniquely identify a key since it will
	// identify the object
	// If the id is not given but type is, then according to the typematch type, it will uniquely identify a key unless
	// realize types allow to climb up
	// in realized types
	// If the id is not given and type not given then an operation on a model will yield a set of matches

	/**
	 * Check if this key matches the specified element
	 */
	public boolean matchesTypeId(IMetamodelObject compareType, int compareId) {
		// Callers must pass a real type and a positive id. The key's own id <= 0 acts as a
		// wildcard.
		assert compareType != null;
		assert compareId > 0;
		if (type == null) {
			// A key without a type matches on general type and id only, ignoring typeMatch.
			return matchesTypeId(compareType.getObjectType(), compareId); // Just compare general type for this key
		}
		// Rejects an id mismatch before the cached type lookup runs.
		if (id > 0 && compareId != id) {
			return false;
		}

		boolean typeMatch = matchType(compareType);
		return (id <= 0 ? typeMatch : (typeMatch && compareId == id));
	}

	protected boolean matchType(IMetamodelObject compareType) {
		assert type != null;
		assert compareType != null;
		// Types of different general object types never match, so typeMatch is consulted only
		// within one general type.
		if (type.getObjectType() != compareType.getObjectType()) {
			return false;
		}
		return typeMatch.matchTypes(type, compareType);
	}

	/**
	 * Check if this key matches the specified general type & id
	 */
	public boolean matchesTypeId(MetamodelObjectTypeEnum compareGeneralType, int compareId) {
		// We can match only in such situations where the getTarget() call will have returned a model object

		assert compareGeneralType != null;
		assert compareId > 0;
		// A null general type or an id <= 0 matches anything. A key with neither set matches every
		// element.
		MetamodelObjectTypeEnum myGeneralType = getGeneralType();
		if (id > 0 && id != compareId) {
			return false;
		}
		if (myGeneralType != null && !myGeneralType.equals(compareGeneralType)) {
			return false;
		}
		return true;
	}

	/**
	 * Check if this key can match to another key - not by value, but by what it will return for single objects
	 */
	public boolean agreesWithKey(ModelObjectKey otherKey) {
		// Uses exact class equality, so a subclass key never agrees with a base key or with a
		// different subclass.
		if (otherKey.getClass() != this.getClass()) { // shortcut for sub-classes
			return false;
		}
		// Check 3 parameters: Id, type and general type, based on comparison strength

		boolean result = true;

		// Ids are compared only when both keys have one; an unset id on either side agrees.
		if (id > 0 && otherKey.id > 0) {
			result &= (this.id == otherKey.id);
		}

		if (type != null && otherKey.type != null) {
			// This uses this key's typeMatch, so a.agreesWithKey(b) can differ from
			// b.agreesWithKey(a) when their typeMatch values differ.
			result &= this.matchType(otherKey.type); // Use Bridge function - when general types differ - they will not
			// match
		}
		else {
			// can compare by only type
			MetamodelObjectTypeEnum myGeneralType = getGeneralType();
			MetamodelObjectTypeEnum otherGeneralType = otherKey.getGeneralType();
			if (myGeneralType != null && otherGeneralType != null) {
				result &= myGeneralType == otherGeneralType;
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o.getClass() != this.getClass()) {
			return false;
		}
		ModelObjectKey castedObj = (ModelObjectKey) o;

		// Type & Id and mean unique key within the Model
		if (this.id == castedObj.id
				&& (type == null ? castedObj.type == null : type.equals(castedObj.type))
				&& (generalType == null ? castedObj.generalType == null : generalType.equals(castedObj.generalType))) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + (generalType == null ? 0 : generalType.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[").append(this.getClass().getSimpleName()).append(": id=").append(id);

		// Type & GeneralType are exclusive
		if (this.getType() != null) {
			sb.append(", type=").append(this.getType().getName());
		}
		else if (getGeneralType() != null) { // Translate the type to string and name if exists
			sb.append(", generalType=").append(getGeneralType().getDisplayName());
		}

		if (typeMatch != null) {
			sb.append(", typeMatch=").append(typeMatch.name());
		}
		if (stateMatch != null) {
			sb.append(", stateMatch=").append(stateMatch.name());
		}
		sb.append(", ");
		// Subclasses append their own fields here. The base appends nothing, so its output ends
		// with ", ]".
		getUniqueToString(sb).append("]");

		return sb.toString();
	}

	protected StringBuilder getUniqueToString(StringBuilder sb) {
		// E.g. sb.append("attributeName=").append(attName);
		return sb;
	}

	// ------------------------ STATE MANAGEMENT ---------------------------------
	/**
	 * Does the Key support being resolved by code - meaning - cannot be resolved into inactive items (e.g. deleted,
	 * recycled, etc.)
	 */
	public boolean supportsCompareByCode() {
		// Subclasses returning false are limited to StateMatch.activeOnly by setStateMatch.
		return true;
	}

	/**
	 * Retreive the model object that represents the actual target of this key from the model. Should be overridden in
	 * subclasses!
	 */
	public IModelObject retreiveModelObject() {
		IModelObject result = null;
		if (type != null) {
			// Keys built from a general type alone have no type and throw here unless a subclass
			// overrides this method.
			result = type.retreiveModelObject(this);
		}
		else {
			throw new UnsupportedOperationException("Cannot retreive model object for key with no type");
		}
		return result;
	}

	/**
	 * Retreive all the model objects that this key can represent within the model. Should be overridden in subclasses!
	 */
	public List<? extends IModelObject> retreiveModelObjects() {
		List<? extends IModelObject> result = null;
		if (type != null) {
			// Same rule as retreiveModelObject: a key without a type throws.
			result = type.retreiveModelObjects(this);
		}
		else {
			throw new UnsupportedOperationException("Cannot retreive model object for key with no type");
		}
		return result;
	}

	/**
	 * Retrieve the count of all the model objects that this key can represent within the model
	 */
	public int retreiveModelObjectsCount() {
		int result = 0;
		if (type != null) {
			// Same rule as retreiveModelObject: a key without a type throws.
			result = type.retreiveModelObjectsCount(this);
		}
		else {
			throw new UnsupportedOperationException("Cannot retreive model object for key with no type");
		}
		return result;
	}

}

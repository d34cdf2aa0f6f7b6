/*
 * Key for looking up components. It adds an optional declaration status and an optional list of
 * ordering records to the distinct key. A null status means unspecified and matches any status in
 * matchDeclarationStatus and agreesWithKey. addOrder appends ordering records in insertion order,
 * and once any exist, the key no longer supports comparison by code. Retrieval uses the inherited
 * model object lookup, and results are cast to components.
 */
package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.utils.FullName;

import java.util.LinkedList;
import java.util.List;

public class ComponentKey extends DistinctModelObjectKey {
	public enum OrderField {Id, Name, Path, Type, DeclarationStatus};
	public enum OrderDirection {Ascending, Descending};
	
	private IComponent.DeclarationStatus declarationStatus = null;
	private List<OrderRecord> order = null;
	
	public ComponentKey() {
        super(MetamodelObjectTypeEnum.ComponentType);
    }

	public ComponentKey(IMetamodelObject type, FullName fullName) {
		super(type, fullName);
	}

	/**
	 * The full name is split with the type's path separator, so type must not be null here.
	 */
	public ComponentKey(IMetamodelObject type, String fullName) {
		super(type, FullName.fromFullNameAndSeparator(fullName, type.getPathSeparator()));
	}

	public ComponentKey(IMetamodelObject type, String shortName, String path)  {
		super(type, shortName, path);
	}

    public ComponentKey(int id) {
        super(MetamodelObjectTypeEnum.ComponentType, id);
    }

	public ComponentKey(IComponentType componentType) {
		super(componentType);
	}
	
	public void setDeclarationStatus(IComponent.DeclarationStatus declarationStatus) {
	    this.declarationStatus = declarationStatus;
	}
	
	public IComponent.DeclarationStatus getDeclarationStatus() {
        return this.declarationStatus;
    }
	
	public boolean hasDeclarationStatus() {
		if (this.declarationStatus != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, a key with a null status accepts any status, while a key with a set status
	 * accepts only that same status.
	 */
	public boolean matchDeclarationStatus(IComponent.DeclarationStatus otherDeclarationStatus) {
		if ((this.declarationStatus == null) 
                || 
                (this.declarationStatus == otherDeclarationStatus)) 
        {
			return true;
		}
		return false;
	}
	
	public IComponent retreiveComponent() {
		return (IComponent) super.retreiveModelObject();
	}

	public List<IComponent> retreiveComponents() {
        return (List<IComponent>)super.retreiveModelObjects();
    }
	
	@Override
	public boolean agreesWithKey(ModelObjectKey otherKey) {
		if (!super.agreesWithKey(otherKey)) { return false; }

		// The cast assumes the superclass check accepted a ComponentKey. Two statuses are compared
		// only when both keys set one.
		ComponentKey otherComponentKey = (ComponentKey)otherKey;
		boolean result = true;

		if ((this.declarationStatus != null) && (otherComponentKey.declarationStatus != null)) {
			result = this.declarationStatus == otherComponentKey.declarationStatus;
		}
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (this == o) { return true; }
	    
	    if (!super.equals(o)) {
	        return false;
	    }
        if (o == null) {
	        return false;
	    }
	    if (o.getClass() != this.getClass()) { return false; }
	    
	    ComponentKey castedObj = (ComponentKey)o;
	    // Ordering records are not part of equality, so two keys that differ only in order are
	    // equal when the superclass agrees.
	    if (
            declarationStatus == castedObj.declarationStatus
	    ) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	protected StringBuilder getUniqueToString(StringBuilder sb) {
		super.getUniqueToString(sb);
		sb.append("declarationStatus=");
		// A null status is written as "Unspecified", so the text always includes this field.
		if (this.declarationStatus == null) {
			sb.append("Unspecified");
		} else {
			sb.append(declarationStatus);
		}
		return sb;
	}

	/**
	 * Pairs an order field with a direction; within this class, addOrder creates the records. The
	 * asserts run only when assertions are enabled.
	 */
	public class OrderRecord {
		OrderField field;
		OrderDirection direction;

		private OrderRecord(OrderField field, OrderDirection direction) {
			assert field != null;
			assert direction != null;
			this.field = field;
			this.direction = direction;
		}

		public OrderField getField() {
			return field;
		}

		public OrderDirection getDirection() {
			return direction;
		}
	}

	public void addOrder(OrderField field, OrderDirection direction)
	{
		// The list stays null until the first order is added, which is what hasOrder and
		// supportsCompareByCode test.
		if (order == null)
		{
			order = new LinkedList<OrderRecord>();
		}
		order.add(new OrderRecord(field, direction));
	}

	public void addOrder(OrderField field)
	{
		addOrder(field, OrderDirection.Ascending);
	}
	
	public boolean hasOrder() {
		if (order != null) { 
		    return true; 
		} else { 
		    return false; 
		}
	}

	/**
	 * Returns the live list, or null when no order was added.
	 */
	public List<OrderRecord> getOrder() { return order; }
	
	@Override
	public boolean supportsCompareByCode() {
		// Any ordering disables comparison by code, even when the superclass would allow it.
		if (super.supportsCompareByCode() && (order == null)) {
			return true;
		}
	    return false;
	}
	
}

/*
 * Identifies associations by type and by the keys of their from and to components, either of which
 * may be null. A null end acts as a wildcard in agreesWithKey and in the id match methods, while
 * equals treats null as equal only to null.
 */
package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

public class AssociationKey extends ModelObjectKey {
	protected ComponentKey fromComponentKey = null;
	protected ComponentKey toComponentKey = null;
	
	public AssociationKey() {
	    super(MetamodelObjectTypeEnum.AssociationType);
	}

	/**
	 * Uses the general AssociationType rather than a specific type. A null component leaves that
	 * end unset.
	 */
	public AssociationKey(IComponent fromComponent,
			IComponent toComponent) {
        super(MetamodelObjectTypeEnum.AssociationType);
	    if (fromComponent != null) {
			this.fromComponentKey = fromComponent.getKeyData();
	    }
	    if (toComponent != null) {
			this.toComponentKey = toComponent.getKeyData();
	    }
	}

	public AssociationKey(IMetamodelObject type,
			IComponent fromComponent,
			IComponent toComponent) {
	    super(type);
	    if (fromComponent != null) {
			this.fromComponentKey = fromComponent.getKeyData();
	    }
	    if (toComponent != null) {
			this.toComponentKey = toComponent.getKeyData();
	    }
	}

	public ComponentKey getFromComponentKey() {
		return fromComponentKey;
	}

	public void setFromComponentKey(ComponentKey fromComponentKey) {
		this.fromComponentKey = fromComponentKey;
	}

	public ComponentKey getToComponentKey() {
		return toComponentKey;
	}

	public void setToComponentKey(ComponentKey toComponentKey) {
		this.toComponentKey = toComponentKey;
	}

	/**
	 * A null argument is ignored and the current end is kept, unlike setFromComponentKey, which
	 * can clear it.
	 */
	public void setFromComponent(IComponent fromComponent) {
		if (fromComponent != null) {
			this.fromComponentKey = fromComponent.getKeyData();
		}
	}

	public void setToComponent(IComponent toComponent) {
		if (toComponent != null) {
			this.toComponentKey = toComponent.getKeyData();
		}
	}

	public boolean matchesFromId(int id) {
		// An end with no key, or with an id of zero or below, accepts any id. For example, a from
		// key with id 7 rejects 8, but a from key with id 0 accepts both.
		if ((fromComponentKey != null) && (fromComponentKey.getId() > 0)) {
			if (fromComponentKey.getId() != id) {
				return false;
			}
		}
		return true;		
	}

	public boolean matchesToId(int id) {
		if ((toComponentKey != null) && (toComponentKey.getId() > 0)) {
			if (toComponentKey.getId() != id) {
				return false;
			}
		}
		return true;		
	}
	
	@Override
	public boolean agreesWithKey(ModelObjectKey otherKey) {
		if (!super.agreesWithKey(otherKey)) { return false; }
		
		// The cast requires otherKey to be an AssociationKey once the superclass check passes.
		AssociationKey otherAssocKey = (AssociationKey)otherKey;
		boolean result = true;

		// both from components must agree 
		if ((fromComponentKey != null) && (otherAssocKey.fromComponentKey != null)) {
			result &= fromComponentKey.agreesWithKey(otherAssocKey.fromComponentKey);
		}
		// both to components must agree 
		if ((toComponentKey != null) && (otherAssocKey.toComponentKey != null)) {
			result &= toComponentKey.agreesWithKey(otherAssocKey.toComponentKey);
		}
		
		return result;
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) { return true; }
	    
	    // The superclass comparison runs first. The null and class checks below then guard the
	    // cast.
	    if (!super.equals(o)) {
	        return false;
	    }
        if (o == null) {
	        return false;
	    }
	    if (o.getClass() != this.getClass()) { return false; }
	    
	    AssociationKey castedObj = (AssociationKey)o;
	    // Both ends must match exactly: null equals only null, and otherwise ComponentKey.equals
	    // decides.
	    if (
	            (((fromComponentKey == null) && (castedObj.fromComponentKey == null)) || 
	            ((fromComponentKey != null) && fromComponentKey.equals(castedObj.fromComponentKey)))
	        &&
	            (((toComponentKey == null) && (castedObj.toComponentKey == null)) || 
	            ((toComponentKey != null) && toComponentKey.equals(castedObj.toComponentKey)))
	        )
	    {
	        return true;
	    }
	    return false;
	}

	@Override
    protected StringBuilder getUniqueToString(StringBuilder sb) {
		super.getUniqueToString(sb);
        // Null ends are left out of the text entirely.
        if (fromComponentKey != null) {
            sb.append("fromComponent=").append(fromComponentKey).append(", ");
        }
        if (toComponentKey != null) {
            sb.append("toComponent=").append(toComponentKey);
        }
        return sb;
	}
}

/*
 * Represents a named model element identified by a name and a path. Both are lower-cased when the
 * component type is case-insensitive, while the first original spelling is kept as display
 * properties. Associations are not held by the component: the getters query the model repository
 * with a direction-specific AssociationKey built from this component. Deleting ejects the
 * component from each of its active associations so they can later reattach to a replacement.
 * disassociateFromResource either only removes the location or deletes without ejecting. Key data,
 * equality, string and XML output use name, path and declaration status, and the XML nests the
 * outgoing associations in sorted order.
 */
package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.DistinctModelObjectKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IDistinctModelObject;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.utils.FullName;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Component extends AbstractLocatableModelObject 
implements
		IComponent, IComponentControl {

	private static final long serialVersionUID = -2658237068063014256L;

	/** Commons Logging instance. */
	private static final Log logger = LogFactory.getLog(Component.class);

	/** The simple name of the component (without path). Part of the search key. */
	protected String name = null;

	/** The name of the component's path. Part of the search key. */
	protected String path = null;


	/** Used for external components. */
    protected String queryData = null;
	
	/**
	 * Id 0 with no type. setNamePath needs a type, so a type must be set before any name is
	 * assigned.
	 */
	public Component() {
		this(0, null);
	}

	public Component(int id, IComponentType componentType) {
		super(id, componentType);
	}
	
	
	

	public IComponentType getComponentType() {
		return (IComponentType) getType();
	}
	public MetamodelObjectTypeEnum getMetamodelObjectType() {
		return MetamodelObjectTypeEnum.ComponentType;
	}
	/**
	 * Sets the component type.
	 * 
	 * @param type the new component type
	 */
	public void setComponentType(IComponentType type) {
		setType(type);
	}
	public void setComponentType(int typeId) {
		setType(typeId);
	}
	
	/**
	 * Name and path are both required, and they are normally set together through setNamePath or
	 * setFullName.
	 */
	@Override
	protected boolean hasMandatoryInfo() {
	    if (super.hasMandatoryInfo() && name != null && path != null) {
	        return true;
	    }
	    return false;
	}
	
    
    /**
     * Returns the full name of the component.
     */
    public String getFullName() {
        // Path and name are joined with no separator inserted; an unset part appears as "null".
        return path + name;
    }
    public boolean hasFullName() {
        if (name != null && path != null) {
            return true;
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return path;
    }

    public String getPathSeparator() {
        return getType().getPathSeparator();
    }

    public void setResourceType(int typeId) {
        setType(typeId);
    }

    /**
     * FullName.splitName returns the name in slot 0 and the path in slot 1, using the separator of
     * this component's type.
     */
    public void setFullName(String fullName) {
        String[] namePath = FullName.splitName(fullName, getPathSeparator());
        setNamePath(namePath[0], namePath[1]);
    }
    public void setFullName(FullName fullName) {
        setNamePath(fullName.getName(), fullName.getPath());
    }
    /**
     * Requires a component type, and non-null values wherever lower-casing applies. For a
     * case-insensitive name, "AccountFrame" is stored as "accountframe" and "AccountFrame" becomes
     * the display name unless one is already set.
     */
    public void setNamePath(String name, String path) {
        IComponentType componentType = getComponentType();
        if (componentType.isCaseSensitiveName()) {
            this.name = name;
        }
        else {
            this.name = name.toLowerCase();
            setDisplayNameIfEmpty(name);
        }
        if (componentType.isCaseSensitivePath()) {
            this.path = path;
        }
        else {
            this.path = path.toLowerCase();
            setDisplayPathIfEmpty(path);
        }
        markDirty(IDistinctModelObject.CHANGED_NAME_PATH);
    }








	/**
	 * Real when the component has a source resource, otherwise virtual.
	 */
	public DeclarationStatus getDeclarationStatus() {
	    // sourceResourceId is inherited. Any positive id means the component was declared in a
	    // source resource.
	    return (sourceResourceId > 0) ? DeclarationStatus.Real : DeclarationStatus.Virtual; 
	}

	
	public String getQueryData() {
		return queryData;
	}
	/**
	 * Marks the object dirty so the change is persisted like name and path edits.
	 */
	public void setQueryData(String queryData) {
		this.queryData = queryData;
		markDirty(IComponent.CHANGED_QUERY_DATE);
	}



	/**
	 * The type's case flags are passed through so the comparison mirrors the normalization applied
	 * in setNamePath. Declaration status is compared only when the key carries one.
	 */
	@Override
	public boolean matchesKeyData(ModelObjectKey searchKey) {
		if (!super.matchesKeyData(searchKey)){
			return false;
		}
		if (searchKey instanceof ComponentKey){
		    IComponentType componentType = getComponentType();
			ComponentKey componentKey = (ComponentKey) searchKey;
			if (!componentKey.matchesNamePath(name, path, 
			        componentType.isCaseSensitiveName(), componentType.isCaseSensitivePath())){
				return false;
			}
			if (componentKey.hasDeclarationStatus() &&
					!componentKey.matchDeclarationStatus(getDeclarationStatus())){
				return false;
			}
		}
		else {
			// Any other distinct key type reaching a component is treated as a programming error
			// rather than a mismatch.
			assert !(searchKey instanceof DistinctModelObjectKey);
		}
		return true;
	}

	@Override
	public ComponentKey getKeyData() {
		return fillKeyData( new ComponentKey());
	}



	/**
	 * A null name or path is left unset in the key, while declaration status is always filled.
	 */
	protected ComponentKey fillKeyData(ComponentKey coreKey ) {
		super.fillKeyData(coreKey);
		if (name !=null) {
			coreKey.setName(name);
		}
		if (path != null) {
			coreKey.setPath(path);
		}
		coreKey.setDeclarationStatus(getDeclarationStatus());
		return coreKey;
	}
	

	////////////////////////////
	//
	// Components
	//
	////////////////////////////


	@Override
	public void delete() {
		delete( true);
	}
	
	/**
	 * With any active association, the component is kept (only its location is dropped) so those
	 * associations stay linked. Otherwise it is deleted without ejecting, since no active
	 * association needs its key.
	 */
	public void disassociateFromResource() {
	    if (hasActiveAssociations()) {
	        removeLocation();
	    }
	    else {
	        deleteIgnoreAssociations();
	    }
	}
	
    /**
     * Checks inbound associations first, then outbound, stopping at the first active one. A null
     * list is treated as empty.
     */
    private boolean hasActiveAssociations() {
        boolean result = false;
        List<IAssociation> toAssocs = getAssociationsTo();
        if (toAssocs != null) {
            Iterator<IAssociation> iterator = toAssocs.iterator();
            while (iterator.hasNext() && ! result) {
                if (iterator.next().isActive()) {
                    result = true;
                }
            }
        }
        if (! result) {
            List<IAssociation> fromAssocs = getAssociationsFrom();
            if (fromAssocs != null) {
                Iterator<IAssociation> iterator = fromAssocs.iterator();
                while (iterator.hasNext() && ! result) {
                    if (iterator.next().isActive()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    protected void deleteIgnoreAssociations() {
		delete( false);
	}
	
	
    /**
     * Deletes this component.
     * 
     * @param ejectAssociated whether active associations eject this component first
     */
	private void delete( boolean ejectAssociated) {
	    if (logger.isTraceEnabled())
	        logger.trace("Deleting component: " + this);
		if (ejectAssociated){
		    List<IAssociation> fromAssocs = getAssociationsFrom();
		    if (fromAssocs != null) {
		        for (IAssociation assoc: fromAssocs) {
		            assert assoc.getFromComponent().equals(this);
		            if (assoc.isActive()) {
		                ((IAssociationControl)assoc).ejectFromComponent();
		            }
		        }
		    }
		    List<IAssociation> toAssocs = getAssociationsTo();
		    if (toAssocs != null) {
		        for (IAssociation assoc: toAssocs) {
		            assert assoc.getToComponent().equals(this);
		            if (assoc.isActive()) {
		                ((IAssociationControl)assoc).ejectToComponent();
		            }
		        }			
		    }
		}
		super.delete();
	}

	/**
	 * Returns all the  association to this component.
	 * Each of them references this component in the 'to
	 * component' role.
	 */
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociationsTo() {
		return getAssociations( AssociationDirection.Inbound);
	}
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociationsTo(IAssociationType type) {
		return getAssociations( AssociationDirection.Inbound, type);
	}
	/**
	 * Returns all the  associations from this component.
	 * Each of them references this component in the 'from
	 * component' role.
	 */
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociationsFrom() {
		return getAssociations( AssociationDirection.Outbound);
	}
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociationsFrom(IAssociationType type) {
		return getAssociations( AssociationDirection.Outbound, type);
	}
	
	/**
	 * Returns the associations of this component in the given direction.
	 */
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociations(AssociationDirection direction) {
		// Requires the component to be in the repository cache. The key comes from the direction,
		// so the same code serves both inbound and outbound lookups.
		assert isInCache();
		AssociationKey keyData = direction.getAssociationSearchKey(this);

        // Returned exactly as the repository gives it; callers in this class check for null before
        // iterating.
        @SuppressWarnings("unchecked")
        List<IAssociation> results = (List<IAssociation>) modelRepository.getObjects( keyData);

		return results;
	
	}
	/**
	 * Gets limited to a specific type
	 */
	@SuppressWarnings("unchecked")
    public List<IAssociation> getAssociations(AssociationDirection direction, IAssociationType type) {
		// Same as above, with the association type added to the search key.
		assert isInCache();
		AssociationKey searchKey = direction.getAssociationSearchKey(this, type);
		return (List<IAssociation>) modelRepository.getObjects( searchKey);
	}

	
	
	@Override
	protected StringBuilder getUniqueToString(StringBuilder sb) {
	    sb.append("path=");
	    sb.append(getPath());
	    sb.append(", name=");
	    sb.append(getName());
	    sb.append(", dStatus=");
        sb.append(getDeclarationStatus());
	    return super.getUniqueToString(sb);
	}


    /////////////////////////////////////////////////
    //
    // equals
    //
    /////////////////////////
    @Override
    protected boolean getUniqueEquals(AbstractModelObject other) {
        // A null name or path on this side matches any value on the other component.
        if (! super.getUniqueEquals(other)) {
            return false;
        }
        
        Component otherComponent = (Component) other;
        if (name != null && ! name.equals(otherComponent.name)) {
            return false;
        }
        if (path != null && ! path.equals(otherComponent.path)) {
            return false;
        }
        return true;
    }
    
    

	/////////////////////////////////////////////////
	//
	// Serialization
	//
	/////////////////////////
	@Override
	protected void outputUniqueXMLProperties(PrintStream output) throws IOException {
	    // name="empudLastName" path="Demo.Component" declarationStatus="Real"
	    output.print("name=\"");
	    output.print(getName());
	    output.print("\" path=\"");
	    output.print(getPath());
	    output.print("\" declarationStatus=\"");
	    output.print(getDeclarationStatus());
        output.print('"');
	}

	/**
	 * Only outgoing associations are written, so each association appears exactly once, under its
	 * From component. The repository's list is sorted in place before output.
	 */
	@Override
	protected void  outputUniqueXMLSubElements(PrintStream output, int indentLevel, boolean showIds) throws IOException {
        // Associations: From (order)
	    List<IAssociation> outgoingAssocs = getAssociationsFrom();
        if (outgoingAssocs != null) {
            Collections.sort(outgoingAssocs, new Comparator<IAssociation>() {
                public int compare(IAssociation o1, IAssociation o2) {
                    // Ordered by source start position, then association type id, then From full
                    // name, then To full name. For example, positions 10 and 25 give -15, so the
                    // first association is written first.
                    int result = (o1.getSourceStartPosition() - o2.getSourceStartPosition());
                    if (result == 0) {
                        result = o1.getAssociationType().getId() - o2.getAssociationType().getId();
                        if (result == 0) {
                            result = o1.getFromComponent().getFullName().compareTo(o2.getFromComponent().getFullName());
                            if (result == 0) {
                                result = o1.getToComponent().getFullName().compareTo(o2.getToComponent().getFullName());
                            }
                        }
                    }
                    return result;
                }
            }
            );
            for (IAssociation association: outgoingAssocs) {
                association.outputAsXML(output, indentLevel, showIds);
            }
        }
	}


    /**
     * Falls back to the stored name when the "displayName" property is missing or empty, which is
     * the usual case for case-sensitive types since setNamePath sets no display name for them.
     */
    public String getDisplayName() {
        String result = (String) getPropertyIfExists("displayName");
        if (result == null || result.length() == 0) {
            result = getName();
        }
        return result;
    }
    public String getDisplayPath() {
        String result = (String) getPropertyIfExists("displayPath");
        if (result == null || result.length() == 0) {
            result = getPath();
        }
        return result;
    }
    public void setDisplayName(String newName) {
        setProperty("displayName", newName);
    }
    /**
     * Used by setNamePath so that the first original casing seen is kept and later renames do not
     * overwrite an existing display value.
     */
    public void setDisplayNameIfEmpty(String newName) {
        setPropertyIfEmpty("displayName", newName);
    }
    public void setDisplayPath(String newPath) {
        setProperty("displayPath", newPath);
    }
    public void setDisplayPathIfEmpty(String newName) {
        setPropertyIfEmpty("displayPath", newName);
    }
    /**
     * Joined the same way as getFullName, with no separator added.
     */
    public String getDisplayFullName() {
        return getDisplayPath() + getDisplayName();
    }

}

/*
 * Links two components, a From (source) and a To (target), by storing their ids in a two-slot
 * array indexed by role ordinal. The actual component objects are fetched lazily from the model
 * repository and cached in a transient array. When a linked component is deleted, the association
 * ejects it: the id is cleared and the component's key is kept. Later, hasMandatoryInfo looks up
 * an active component matching that key and reattaches it. The setters reset the cache and the
 * ejected key and mark the object dirty. Keys, equality, string output and XML output are all
 * built from the ids or the resolved components.
 */
package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.AssociationKey;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ISearchPath;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.model.UpdateTypeEnum;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Association extends AbstractLocatableModelObject implements
		IAssociation, IAssociationControl {

    /**
     * From: role == 0
     * To: role == 1
     * 
     */
    protected enum AssocicationRole {
        /**
         * Each constant's ordinal is the slot index in every two-slot array of this class (ids,
         * cache, ejected keys), so reordering the constants would swap the stored ends.
         */
        From (AssociationDirection.Outbound),
        To   (AssociationDirection.Inbound);
        
        AssociationDirection direction = null;  // (Out or In)
        AssocicationRole(AssociationDirection direction) {
            this.direction = direction;
        }
        protected AssociationDirection getDirection() {
            return direction;
        }
        /**
         * Any direction other than Outbound, including null, maps to To.
         */
        protected static AssocicationRole getRole(AssociationDirection direction) {
            return (direction == AssociationDirection.Outbound) ? From : To;
        }
    }

    /** Commons Logging instance. */
    private static final Log logger = LogFactory.getLog(Association.class);

    /**
     * The ordinals are cached as plain ints (0 and 1) for direct array indexing in key matching,
     * equality and cleanup checks.
     */
    protected static final int FROM = AssocicationRole.From.ordinal();
    protected static final int TO   = AssocicationRole.To.ordinal();

	private static final long serialVersionUID = -7263467507666800654L;

	/**
	 * |Role|  0 is 'from' | 1 is 'to' |
	 */
	protected int[] assocComponentId = new int[2];
	
	/**
	 * Transient, so after deserialization it is null and every component is fetched again by id.
	 * The array is allocated only when a non-null component is first stored.
	 */
	protected transient IComponent[] assocComponentCache = null;

    /**
     * The key data elements for the ejected (disconnected) components, used to
     * resolve the component again once an active match appears in the repository.
     */
    protected transient ComponentKey[] ejectedComponentKey = null;
    	
    
    
    /**
     * Defaults to AnalyzeDeclarations. Changing it through setUpdateType does not mark the
     * association dirty.
     */
    private UpdateTypeEnum updateType = UpdateTypeEnum.AnalyzeDeclarations;
    private ISearchPath searchPath = null;

    

    /**
     * Id 0 with no type; the type is expected to be supplied later through setAssociationType.
     */
    public Association() {
        this(0, null);
    }

    public Association(int id, IAssociationType type) {
        super(id, type);
    }


	public IAssociationType getAssociationType() {
        return (IAssociationType) getType();
    }


    public MetamodelObjectTypeEnum getMetamodelObjectType() {
        return MetamodelObjectTypeEnum.AssociationType;
    }

	public void setAssociationType(IAssociationType type) {
		setType(type);
	}
	public void setAssociationType(int typeId) {
		setType(typeId);
	}




	////////////////////////////
	//
	// Components
	//
	////////////////////////////

	/**
	 * Returns the source component of this association.
	 * 
	 * Note: both look-up and caching is used, where in the case of
	 * null lookup, the cache remains null.
	 */
    public IComponent getFromComponent() {
        // Goes through the cache first and the repository second, so a component resolved once is
        // returned without another lookup.
        return getAssocComponent(AssocicationRole.From);
    }
	public int getFromComponentId() {
        return assocComponentId[AssocicationRole.From.ordinal()];
    }
    /**
     * Returns the target component of this association.
     */
    public IComponent getToComponent() {
        return getAssocComponent(AssocicationRole.To);
    }
    public int getToComponentId() {
        return assocComponentId[AssocicationRole.To.ordinal()];
    }
    public IComponent getComponent(AssociationDirection direction) {
        return getAssocComponent(AssocicationRole.getRole(direction));
    }
	public void setFromComponent(IComponent component) {
        setAssocComponent(AssocicationRole.From, component);
	}
	public void setFromComponent(int componentId) {
        setAssocComponent(AssocicationRole.From, componentId);
    }
    
    public void setToComponent(IComponent component) {
        setAssocComponent(AssocicationRole.To, component);
	}
    public void setToComponent(int componentId) {
        setAssocComponent(AssocicationRole.To, componentId);
    }
    
    protected void setAssocComponentCache(AssocicationRole role, IComponent component) {
        if (assocComponentCache == null) {
            if (component == null) {
                return;
            }
            assocComponentCache = new IComponent[2];
        }
        assocComponentCache[role.ordinal()] = component;
    }
    protected IComponent getAssocComponentCache(AssocicationRole role) {
        return (assocComponentCache == null) ? null : assocComponentCache[role.ordinal()];
    }
    
    /**
     * Only non-null lookups are cached, so an unresolved end is searched again on every call until
     * a component becomes available.
     */
    protected IComponent getAssocComponent(AssocicationRole role) {
        IComponent result = getAssocComponentCache(role);
        if (result == null) {
            result = searchComponentById(role);
            if (result != null) {
                setAssocComponentCache(role, result);
            }
        }
        return result;
    }    
    
    /**
     * Returns null when there is no repository or the stored id is 0 or negative (unset or
     * ejected), without querying. The lookup is restricted to active components, so a deleted
     * component's id yields null.
     */
    protected IComponent searchComponentById(AssocicationRole role) {
        if (getModelRepository() == null) {
            return null;
        }
        int searchId = assocComponentId[role.ordinal()];
        if (searchId <= 0) {
            return null;
        }
        ComponentKey keyData = new ComponentKey(searchId);
        keyData.setStateMatch(ModelObjectKey.StateMatch.activeOnly);
        IComponent result = (IComponent) getModelRepository().getObject(keyData);

        // For example, if id 42 belongs to a component that has since been deleted, the
        // active-only lookup returns null and this error is logged with "null".
        if ((result == null || ! result.isActive()) && logger.isErrorEnabled()) {
                logger.error("searchComponentById could not find active component: " + result);
        }
        assert result == null || result.isActive();
        return result;
    }

    
    
    /**
     * A null component stores id 0. Clearing the ejected key means an explicit assignment
     * overrides any pending reattachment for this role.
     */
    protected void setAssocComponent(AssocicationRole role, IComponent component) {
        assocComponentId[role.ordinal()] = component == null ? 0 : component.getId();
        setAssocComponentCache(role, component);
        setEjectedComponentKey(role, null);
        markDirty(IAssociation.CHANGED_FROM_TO);
    }

    /**
     * The cache is dropped so the next getter fetches the component for the new id instead of
     * returning the object cached for the old one.
     */
    protected void setAssocComponent(AssocicationRole role, int id) {
        assocComponentId[role.ordinal()] = id;
        setAssocComponentCache(role, null);
        setEjectedComponentKey(role, null);
        markDirty(IAssociation.CHANGED_FROM_TO);
    }



    protected int getAssocComponentId(AssocicationRole role) {
        return assocComponentId[role.ordinal()];
    }
	
	
	/**
	 * Base criteria are checked first. Only an AssociationKey adds from/to id matching; any other
	 * key type matches on the base criteria alone.
	 */
	@Override
	public boolean matchesKeyData(ModelObjectKey keyData) {
		if (!super.matchesKeyData(keyData)){
			return false;
		}
		if (keyData instanceof AssociationKey){
			AssociationKey associationKey = (AssociationKey) keyData;
			if (!associationKey.matchesFromId(assocComponentId[FROM]) || 
				!associationKey.matchesToId(assocComponentId[TO])){
				return false;
			}
		}
		return true;
	}


	/**
	 * An ejected end cannot be resolved, so the key would lack that component's key data; hence
	 * the warning and assertion.
	 */
	@Override
	public AssociationKey getKeyData() {
        if (logger.isWarnEnabled() && isEjected())
            logger.warn("Ejected association was asked to produce a key: " + this);
        assert ! isEjected();
		return fillKeyData(new AssociationKey());
	}

	/**
	 * Nests each end's own component key. An end that cannot be resolved is left unset in the key
	 * rather than causing a failure.
	 */
	protected AssociationKey fillKeyData(AssociationKey keyData) {
		super.fillKeyData(keyData);
        
        // Component FROM
        IComponent fromComponent = getAssocComponent(AssocicationRole.From);
        if (fromComponent != null) {
            keyData.setFromComponentKey(fromComponent.getKeyData());
        }
        // Component TO
        IComponent toComponent = getAssocComponent(AssocicationRole.To);
        if (toComponent != null) {
            keyData.setToComponentKey(toComponent.getKeyData());
        }
		return keyData;
	}


 


    ///////////////////////////////////////////////
    //
    // Ejecting on disconnect
    //
    ////////////////////////
    
    /**
     * Detaches the from component of this association while keeping its key,
     * so that the component can be resolved again later.
     */
    public void ejectFromComponent() {
        ejectComponent(AssocicationRole.From);
    }
    public void ejectToComponent() {
        ejectComponent(AssocicationRole.To);
    }
    /**
     * Callers such as Component.delete invoke this while the component is still active, because
     * the component is resolved here and its key taken from it.
     */
    protected void ejectComponent(AssocicationRole role) {
        // Deleted associations are not ejected
        if (! isActive()) {
            if (logger.isWarnEnabled())
                logger.warn("Deleted assocition was ejected: " + this);
            return;
        }
        if (logger.isTraceEnabled())
            logger.trace("Ejecting " +role.name() + " in " + this);

        assert getSourceResource().isActive();
        IComponent componentToEject = getAssocComponent(role);
        assert componentToEject != null;
        assert componentToEject.isActive();

        // This zeroes the id, drops the cache and also clears the ejected key, which is why the
        // key is stored only after this call and not before.
        setAssocComponent(role, null);
        setEjectedComponentKey(role, componentToEject.getKeyData());
        markDirty(IAssociation.CHANGED_FROM_TO); 
    }
    
    /**
     * Allocates the array lazily, so storing null into a never-used array leaves it null.
     */
    protected void setEjectedComponentKey(AssocicationRole role, ComponentKey componentKey) {
        if (ejectedComponentKey == null) {
            if (componentKey == null) {
                return;
            }
            ejectedComponentKey = new ComponentKey[2];
        }
        ejectedComponentKey[role.ordinal()] = componentKey;
    }
    protected ComponentKey getEjectedComponentKey(AssocicationRole role) {
        return (ejectedComponentKey == null) ? null : ejectedComponentKey[role.ordinal()];
    }
    /**
     * True when either end holds a pending ejected key.
     */
    protected boolean isEjected() {
        if (ejectedComponentKey == null) {
            return false;
        }
        if (ejectedComponentKey[FROM] != null || ejectedComponentKey[TO] != null) {
            return true;
        }
        return false;
    }


	



    /////////////////////////////////////////////////
    //
    // IModelObject overrides
    //
    //////////////////////////////////////////////////

	public void delete() {
		super.delete();
	}

	/**
	 * Either id at 0 or below (never set, or ejected) deletes the association and reports false.
	 * For example, from=5 and to=0 lead to delete() and a false result, whatever the superclass
	 * said.
	 */
	public boolean readyForCleanup() {
	    boolean result = super.readyForCleanup();

	    if (assocComponentId[FROM] <= 0 || assocComponentId[TO] <= 0) {
	        delete();
	        result = false;
	    }

	    return result;
	}
	
	/**
	 * Uses &= rather than && so both ends are always checked, letting each ejected end try to
	 * reattach even when the other one fails.
	 */
	@Override
	protected boolean hasMandatoryInfo() {
	    boolean result = true;
	    
	    result &= checkAssociatedComponentReady(AssocicationRole.From);
	    result &= checkAssociatedComponentReady(AssocicationRole.To);
	    
	    return result ? super.hasMandatoryInfo() : false;
	}

	
    /**
     * An end that does not resolve by id falls back to reattachment through its ejected key.
     * Anything still unresolved counts as not ready.
     */
    protected boolean checkAssociatedComponentReady(AssocicationRole role) {
        IComponent assocComponet = getAssocComponent(role);
        if (assocComponet == null) {
            assocComponet = resolveEjectedComponent(role);
        }
        return (assocComponet == null) ? false : assocComponet.isActive();
    }


    /**
     * Looks up an active component matching the ejected key of the given role
     * and, if found, attaches it again.
     * 
     * @param role the role of the ejected component
     * @return the resolved component, or null if none was found
     */

    @SuppressWarnings("deprecation")
    protected IComponent resolveEjectedComponent(AssocicationRole role) {
        // Holds because ejecting sets the id to 0. The stored key object is modified in place by
        // the setters below, so it keeps these search settings afterwards.
        assert assocComponentId[role.ordinal()] <= 0;
        ComponentKey ejectedKey = getEjectedComponentKey(role);
        IComponent result = null;
        if (ejectedKey != null) {
            if (getModelRepository() != null) {
                ejectedKey.setStateMatch(ModelObjectKey.StateMatch.activeOnly);
                // The key still carries the deleted component's id. Clearing it, with an exact
                // type match and active-only state, lets the lookup find a live replacement by the
                // key's other data.
                ejectedKey.setId(0);
                ejectedKey.setTypeMatch(TypeMatch.Equals);
                result = (IComponent) getModelRepository().getObject(ejectedKey);
                if (result != null) {
                    // This stores the new id and cache entry and clears the ejected key, so the
                    // role is no longer reported as ejected.
                    setAssocComponent(role, result);
                }
                else if (logger.isDebugEnabled())
                    logger.debug("resolveEjectedComponent failed to find object for key: " + ejectedKey);
            }
        }

        
        return result;
    }




    /////////////////////////////////////////////
    //
    // String building
    //
    ///////////////////

    protected StringBuilder getUniqueToString(StringBuilder sb) {
        // For example, an active association whose To end is ejected prints
        // "validity=(**INVALID**:active/OK/ejected), From=..., To=ejected (key)".
        sb.append("validity=(");
        String fromValid = getValidityMessage(AssocicationRole.From);
        String toValid = getValidityMessage(AssocicationRole.To);
        if (isActive()) {
            if (fromValid.equals("OK") && toValid.equals("OK")) {
                sb.append("OK");
            }
            else {
                sb.append("**INVALID**:active/").append(fromValid).append('/').append(toValid);
            }
        }
        else {
            sb.append("inactive/").append(fromValid).append('/').append(toValid);
        }
        sb.append("), ");
        printAssociatedElement(AssocicationRole.From, sb);
        sb.append(", ");
        printAssociatedElement(AssocicationRole.To, sb);
        return super.getUniqueToString(sb);
    }
    protected StringBuilder printAssociatedElement(AssocicationRole role, StringBuilder sb) {
        sb.append(role.name()).append('=');
        IComponent assocComponent = getAssocComponent(role);
        if (assocComponent != null) {
            sb.append(assocComponent);
        }
        else {
            ComponentKey ejectedKey = getEjectedComponentKey(role);
            if (ejectedKey != null) {
                sb.append("ejected (").append(ejectedKey).append(')');
            }
            else {
                sb.append("(unknown)");
            }
        }
        return sb;
    }

    /**
     * Yields one of four states: "OK", "deleted" (a cached component that is no longer active),
     * "ejected" or "unknown".
     */
    protected String getValidityMessage(AssocicationRole role) {
        IComponent assocComponent = getAssocComponent(role);
        if (assocComponent != null) {
            if (assocComponent.isActive()) {
                return "OK";
            }
            return "deleted";
        }
        ComponentKey ejectedKey = getEjectedComponentKey(role);
        if (ejectedKey != null) {
            return "ejected";
        }
        return "unknown";
    }
    
    


    /////////////////////////////////////////////
    //
    // equals
    //
    ///////////////////

    protected boolean getUniqueEquals(AbstractModelObject other) {
        // An id is compared only when this side's id is positive, so a zero id on this side
        // matches any id on the other association.
        if (! super.getUniqueEquals(other)) {
            return false;
        }
        
        Association otherAssociation = (Association) other;
        if (assocComponentId[FROM] > 0 && assocComponentId[FROM] != otherAssociation.assocComponentId[FROM]) {
            return false;
        }
        if (assocComponentId[TO] > 0 && assocComponentId[TO] != otherAssociation.assocComponentId[TO]) {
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
        // from="com.example.app.AccountFrame" to="com.example.app.AccountModel" toDeclarationStatus="Real"
        output.print("from=\"");
        // Both ends are resolved through the getters and dereferenced, so each must be resolvable
        // when output runs. Declaration status is written for the To end only.
        output.print(getFromComponent().getFullName());
        output.print("\" to=\"");
        output.print(getToComponent().getFullName());
        output.print("\" toDeclarationStatus=\"");
        output.print(getToComponent().getDeclarationStatus());
        output.print('"');
    }


    @Override
    protected void outputUniqueXMLSubElements(PrintStream output, int indentLevel, boolean showIds) throws IOException {
        // NA
    }
    
    /**
     * Associations have no child elements; Component writes its outgoing associations nested
     * inside its own element.
     */
    @Override
    protected boolean hasUniqueXMLSubElements() {
        return false;
    }

	public UpdateTypeEnum getUpdateType() {
		return updateType;
	}

	public void setUpdateType(UpdateTypeEnum updateType) {
		this.updateType = updateType;
	}

    /**
     * Only stored here; it takes no part in keys, equality or XML output.
     */
    public void setSearchPath(ISearchPath searchPath) {
     this.searchPath = searchPath;
    }
    public ISearchPath getSearchPath() {
        return searchPath;
    }

}

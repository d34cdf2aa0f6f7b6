package com.lanrira.studio.core.model.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;
import com.lanrira.studio.core.model.TypeMatch;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.IModelRepository;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all model objects
 * 
 * 
 */
public abstract class AbstractModelObject implements IModelObject, IModelObjectControl {

	private static final long serialVersionUID = -7571164786096826373L;

	private static final Log logger = LogFactory.getLog(AbstractModelObject.class);

	/**
	 * Unique object ID
	 */
	protected int id = 0;

	/**
	 * Metamodel type ID
	 */
	protected int typeId = 0;

	/**
	 * Property values
	 */
	protected Object[] properties = null;

	/**
	 * Cached type object
	 */
	protected transient IMetamodelObject cachedType = null;

	/**
	 * Current object state
	 */
	protected transient ModelObjectStateEnum state = null;

	/**
	 * Flag to know if object is in database or only in the volatile cache
	 */
	protected transient boolean inDb = false;

	/**
	 * Reference to model holding this object
	 */
	protected transient IModelRepository modelRepository = null;

	/**
	 * We need this one to resolve type IDs into actual objects with types, properties and other information
	 */
	protected transient IMetamodelRepository metamodelRepository = null;

	/*********************************************************************************************
	 * CONSTRUCTORS - ONLY SUBCLASSES CAN CALL THESE
	 **********************************************************************************************/

	public AbstractModelObject() {
		this(0, null);
	}

	public AbstractModelObject(int id, IMetamodelObject type) {
		this.id = id;

		// If specified, set the type
		if (type != null) {
			typeId = type.getId();
			cachedType = type;
		}
	}

	/*********************************************************************************************
	 * ID AND TYPE ID METHODS
	 **********************************************************************************************/

	public int getId() {
		return id;
	}

	public void setId(int id) {
		// The id is still changed after logging. Only an error is recorded.
		if (isInCache()) {
			logger.error("Setting id for an object in cache: " + this);
		}
		this.id = id;
		markDirty(IModelObject.CHANGED_ID);
	}

	protected int getTypeId() {
		return typeId;
	}

	public void setType(int typeId) {
		// The previous type must be resolved before typeId is overwritten and the cache cleared,
		// because afterwards getType() returns the new type.
		IMetamodelObject prevType = null;
		if (this.typeId > 0 && properties != null)
			prevType = getType();

		this.typeId = typeId;
		cachedType = null;

		if (prevType != null && properties != null)
			copyPropertiesAfterTypeChange(prevType);

		markDirty(IModelObject.CHANGED_TYPE);
	}

	/**
	 * Old values are read by the previous type's ordinals and re-set by name. Clearing the array
	 * first makes setProperty allocate one sized for the new type. Names the new type lacks are
	 * dropped with a warning.
	 */
	private void copyPropertiesAfterTypeChange(IMetamodelObject prevType) {
		Object[] prevProperties = properties;
		properties = null;
		List<MetamodelPropertyDescriptor> descriptors = prevType.getPropertiesDescriptors();
		for (MetamodelPropertyDescriptor descriptor : descriptors) {
			Object value = prevProperties[descriptor.getOrdinal()];
			if (value != null)
				setProperty(descriptor.getName(), value);
		}
	}

	public IModelRepository getModelRepository() {
		return modelRepository;
	}

	public void setModelRepository(IModelRepository modelRepository) {
		// The model repository may be set only once, and only to a non-null value. Both rules are
		// checked by assertions only.
		assert this.modelRepository == null;
		assert modelRepository != null;
		this.modelRepository = modelRepository;
	}

	public IMetamodelRepository getMetamodelRepository() {
		return metamodelRepository;
	}

	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}

	/*********************************************************************************************
	 * TYPE METHODS
	 **********************************************************************************************/

	abstract public MetamodelObjectTypeEnum getMetamodelObjectType();

	public IMetamodelObject getType() {
		if (cachedType == null && getMetamodelRepository() != null) {
			cachedType = getMetamodelRepository().getObject(getMetamodelObjectType(), getTypeId());
		}
		return cachedType;
	}

	public void setType(IMetamodelObject type) {
		setType(type.getId());
		// Assigned after setType(int), because that call clears cachedType. Reversing the order
		// would lose the passed object.
		cachedType = type;
	}

	/*********************************************************************************************
	 * STATE MANAGEMENT
	 **********************************************************************************************/

	protected void checkState() {
		if (state == null)
			changeState(ModelObjectStateEnum.Dirty);
	}

	public ModelObjectStateEnum getState() {
		// With assertions disabled this returns null for an object whose state was never set. The
		// switch in readyForCleanup then throws NullPointerException.
		assert (state != null);

		return state;
	}

	protected boolean hasMandatoryInfo() {
		if ((id > 0) && (typeId > 0)) {
			return true;
		}
		return false;
	}

	protected void markDirty(int changeId) {
		if (modelRepository != null) {
			modelRepository.markDirtyFromObject(this, changeId);
		}

		// The repository is always notified. The state only becomes Dirty from unset or an active
		// state, so objects in inactive states keep their state.
		if ((state == null) || (state.isActive())) {
			changeState(ModelObjectStateEnum.Dirty);
		}
	}

	public void delete() {
		// The state changes before markDirty, so the repository is notified with the object
		// already in its new state.
		changeState(ModelObjectStateEnum.Deleted);
		markDirty(IModelObject.CHANGED_DELETED);
	}

	public void recycle() {
		changeState(ModelObjectStateEnum.Recycled);
		// Recycled objects need to put again in the database
		setInDb(false);
	}

	public boolean isRecyclable() {
		// Only deleted objects can be recycled.
		if (getState() == ModelObjectStateEnum.Deleted)
			return true;
		return false;
	}

	// TODO: This should return a result in case the value doesn't change, to make sure validation is correct
	protected void changeState(ModelObjectStateEnum newState) {
		if (state != newState) {
			if (logger.isTraceEnabled()) {
				logger.trace("Object changing state from " + state + " to " + newState + ", object: " + this.id);
			}

			// An unset state accepts any transition. A disallowed transition is logged and leaves
			// the state unchanged, or throws AssertionError when assertions are enabled.
			if ((state != null) && !state.canChangeToState(newState)) {
				if (logger.isErrorEnabled())
					logger.error("changeState - invalid state change for object: " + this);
				assert false;
			} else {
				state = newState;
			}
		}
	}

	public boolean readyForCleanup() {
		// TODO - Recycled means it's cleared, should we put this here or in the cache?

		// Is the object already ready?
		switch (getState()) {
		// A Dirty object is ready only once it has both an id and a type id greater than 0. Every
		// state other than Dirty and Clean returns false.
		case Dirty:
			return hasMandatoryInfo();
		case Clean:
			return true;
		}
		return false;
	}

	public boolean isClean() {
		if (ModelObjectStateEnum.Clean == getState())
			return true;

		return false;
	}

	/**
	 * @return true if the object's current state is an active one
	 */
	public boolean isActive() {
		return getState().isActive();
	}

	public void markClean() {
		changeState(ModelObjectStateEnum.Clean);
	}

	// TODO: Review and write tests for this one
	public boolean matchesKeyData(ModelObjectKey keyData) {
		// Without a type id, the key is matched against the metamodel object type instead of the
		// resolved type.
		assert id > 0;

		// Check if the state matches
		if (!keyData.stateMatchesState(getState()))
			return false;

		// Check type
		return (typeId > 0) ? keyData.matchesTypeId(getType(), id) : keyData.matchesTypeId(
				getMetamodelObjectType(), id);
	}

	protected ModelObjectKey fillKeyData(ModelObjectKey keyData) {
		// Set ID and type
		if (id > 0)
			keyData.setId(id);
		if (typeId > 0) {
			keyData.setType(getType());
			keyData.setTypeMatch(TypeMatch.Equals);
		}

		return keyData;
	}

	/*********************************************************************************************
	 * CUSTOM PROPERTY METHODS
	 **********************************************************************************************/

	public boolean hasProperty(String propertyName) {
		if (getType().getPropertyDescriptor(propertyName) != null)
			return true;

		return false;
	}

	public Object getProperty(String propertyName) {
		// Requires the object to be attached to a repository and not removed. getPropertyIfExists
		// has no such requirement.
		assert isInCache();

		Object result = null;

		// Get the actual property index
		MetamodelPropertyDescriptor propDescriptor = getType().getPropertyDescriptor(propertyName);
		if (propDescriptor == null) {
			// TODO: Throw an exception?
			if (logger.isErrorEnabled()) {
				logger.error("getProperty: Getting property that does not exist (" + propertyName + ")");
			}
		} else {
			// Try to get the value
			if (properties != null)
				result = properties[propDescriptor.getOrdinal()];

			// If empty, use the default value for that property
			if (result == null)
				result = propDescriptor.getDefaultValue();
		}

		return result;
	}

	/**
	 * Same as getProperty, but does not complain if no custom properties exists, simply returns null
	 */
	public Object getPropertyIfExists(String propertyName) {
		Object result = null;

		// Get the actual property index
		MetamodelPropertyDescriptor propDescriptor = getType().getPropertyDescriptor(propertyName);
		if (propDescriptor != null) {
			// Try to get the value
			if (properties != null)
				result = properties[propDescriptor.getOrdinal()];

			// If empty, use the default value for that property
			if (result == null)
				result = propDescriptor.getDefaultValue();
		}

		return result;
	}

	public Object getPropertyIfExists(MetamodelPropertyDescriptor propertyDescriptor) {
		Object result = null;

		// Get the actual property index
		if (propertyDescriptor != null) {
			// Try to get the value
			if (properties != null)
				result = properties[propertyDescriptor.getOrdinal()];

			// If empty, use the default value for that property
			if (result == null)
				result = propertyDescriptor.getDefaultValue();
		}

		return result;
	}

	/**
	 * @return true if the property is empty or has the default value set
	 */
	public boolean hasPropertyDefaultValue(String propertyName) {
		boolean result = false;
		MetamodelPropertyDescriptor propDescriptor = getType().getPropertyDescriptor(propertyName);
		if (propDescriptor == null) {
			// TODO: Throw an exception?
			if (logger.isErrorEnabled()) {
				logger.error("getProperty: Getting property that does not exist (" + propertyName + ")");
			}
		} else {
			// Try to get the value
			Object value = null;
			if (properties != null) {
				value = properties[propDescriptor.getOrdinal()];
			}

			// If empty or equal to default, use the default value for that property
			if (value == null) {
				result = true;
			} else {
				// A stored value equal to the default also counts as default.
				result = value.equals(propDescriptor.getDefaultValue());
			}
		}

		return result;
	}

	// TODO: This should return a result in case the value doesn't change, to make sure validation is correct
	public void setProperty(String propertyName, Object newValue) {
		IMetamodelObject type = getType();
		assert (type != null);

		// Check if we need to initialize the properties array
		if (properties == null) {
			// The array is indexed by descriptor ordinal and sized to the type's descriptor count.
			// A type with no descriptors drops the value and only logs a warning.
			int propertyCount = type.getPropertiesDescriptors().size();
			if (propertyCount <= 0) {
				if (logger.isErrorEnabled()) {
					logger.warn("setProperty: Setting property that does not exist, no properties (" + propertyName
							+ ")");
				}
				return;
			}

			properties = new Object[propertyCount];
		}
		assert (properties != null);

		MetamodelPropertyDescriptor propDescriptor = type.getPropertyDescriptor(propertyName);
		if (propDescriptor == null) {
			// TODO: Throw an exception?
			if (logger.isErrorEnabled()) {
				logger.warn("setProperty: Setting property that does not exist: " + propertyName + ", object type: "
						+ type.toString());
			}
		} else {
			properties[propDescriptor.getOrdinal()] = newValue;
			if (logger.isTraceEnabled()) {
				logger.trace("Setting custom property: " + propertyName + "(" + propDescriptor.getOrdinal() + ") = "
						+ newValue);
			}
		}
	}

	protected void setPropertyIfEmpty(String propertyName, Object newValue) {
		IMetamodelObject type = getType();
		assert (type != null);

		// Check if we need to initialize the properties array
		if (properties == null) {
			// With no array yet, this delegates to setProperty, which always writes the value.
			setProperty(propertyName, newValue);
		} else {
			MetamodelPropertyDescriptor propDescriptor = type.getPropertyDescriptor(propertyName);
			if (propDescriptor == null) {
				// TODO: Throw an exception?
				if (logger.isErrorEnabled()) {
					logger.error("setProperty: Setting property that does not exist (" + propertyName + ")");
				}
			} else {
				int ordinal = propDescriptor.getOrdinal();
				if (properties[ordinal] == null) {
					properties[ordinal] = newValue;
					if (logger.isTraceEnabled()) {
						logger.trace("Setting custom property: " + propertyName + "(" + ordinal + ") = " + newValue);
					}
				}
			}
		}

	}

	protected void removePropertyIfExists(String propertyName) {
		if (properties != null) {
			// TODO: Is this also needed for object relations or we can assume we always have a type set at creation?
			MetamodelPropertyDescriptor propDescriptor = getType().getPropertyDescriptor(propertyName);
			if (propDescriptor != null) {
				properties[propDescriptor.getOrdinal()] = null;
			}
		}
	}

	/*********************************************************************************************
	 * EQUALS AND OTHER STANDARD JAVA OBJECT METHODS
	 **********************************************************************************************/

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other == null)
			return false;

		// Exact class match is required, so a subclass instance never equals a base instance.
		if (other.getClass() != this.getClass())
			return false;

		AbstractModelObject otherMO = (AbstractModelObject) other;

		// If one of the objects is active and the other is not, it can't be the same
		if (isActive() != otherMO.isActive())
			return false;
		// Check the object id matches (the same object or we're comparing objects fetched from persistent model)
		if ((id > 0) && (id != otherMO.id))
			return false;
		// If we're comparing metamodel objects
		if ((typeId > 0) && (typeId != otherMO.typeId))
			return false;

		return getUniqueEquals(otherMO);
	}

	/**
	 * Equal objects are always of the same class, while the id, the type and the unique values may each be a
	 * wildcard on one side, so only the class is hashed.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	/**
	 * Assumes all types match, IDs don't and only unique properties from each class must be compared to check if they really are the same
	 */
	abstract protected boolean getUniqueEquals(AbstractModelObject otherObject);

	public boolean isInDb() {
		return inDb;
	}

	public void setInDb(boolean inDb) {
		this.inDb = inDb;
	}

	/**
	 * Default implementation does nothing
	 */
	public void resumeFromDb() {

	}

	public boolean isInCache() {
		// FIXME: Should move check for Removed state to the constructor
		if ((modelRepository != null) && (state != ModelObjectStateEnum.Removed))
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append(this.getMetamodelObjectType().getDisplayName());
		sb.append(": ");
		sb.append(id);
		sb.append(", type=");
		if (getType() != null)
			sb.append(getType().getName());
		else {
			sb.append(getTypeId());
			sb.append("(null)");
		}
		sb.append(", ");
		getUniqueToString(sb);
		sb.append(", state=");
		sb.append(getState().name());
		sb.append(", mem=");
		// Object.toString gives "name@hash". The text after the last '@' is the hex hash code, for
		// example "a.B@1b6d3586" gives "1b6d3586".
		sb.append(getMemAddress(super.toString()));
		sb.append(", inDB=");
		sb.append(isInDb());
		sb.append("]");

		return sb.toString();
	}

	private static String getMemAddress(String origToStr) {
		int delimIndex = origToStr.lastIndexOf('@');
		if (delimIndex >= 0)
			return origToStr.substring(delimIndex + 1);
		else
			return "(unknown)";
	}

	abstract protected StringBuilder getUniqueToString(StringBuilder sb);

	/*********************************************************************************************
	 * XML OUTPUT METHODS
	 **********************************************************************************************/

	public void outputAsXML(PrintStream output, int indentLevel, boolean showIds) {
		try {
			// Calculate object type
			String myType = getMetamodelObjectType().getDisplayName().toLowerCase();

			outputIndentedNewLine(output, indentLevel);
			output.print('<');
			output.print(myType);
			output.print(" type=\"");
			output.print(getType().getName());
			output.print("\" ");

			if (showIds) {
				output.print("id=\"");
				output.print(getId());
				output.print("\" ");
			}

			// Output other unique XML properties
			outputUniqueXMLProperties(output);

			// Check if we have to close it here or we have sub groups
			if (!getType().hasPropertiesDescriptors() && !hasUniqueXMLSubElements()) {
				output.print("/>");
			} else {
				output.print('>');

				// Output properties
				outputPropertiesAsXML(output, indentLevel + 1);

				// Output other sub-elements
				outputUniqueXMLSubElements(output, indentLevel + 1, showIds);

				// Close element
				outputIndentedNewLine(output, indentLevel);
				output.print("</");
				output.print(myType);
				output.print('>');
			}
		} catch (IOException e) {
			// TODO: log error
			e.printStackTrace();
		}
	}

	protected void outputPropertiesAsXML(PrintStream output, int indentLevel) throws IOException {
		for (MetamodelPropertyDescriptor prop : getType().getPropertiesDescriptors()) {
			outputIndentedNewLine(output, indentLevel);
			output.print("<property name=\"");
			output.print(prop.getName());
			output.print("\" value=\"");
			// Uses getProperty, so the object must be in the cache when output is written.
			Object value = getProperty(prop.getName());
			if (value != null)
				output.print(escapeXmlAttribute(value.toString()));
			output.print("\"/>");
		}
	}

	private static String escapeXmlAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Outputs the unique objects (eg: bindings, etc)
	 * 
	 * @throws IOException
	 */
	abstract protected void outputUniqueXMLSubElements(PrintStream output, int indentLevel, boolean showIds)
			throws IOException;

	/**
	 * In case your object has other unique properties different than the ones declared in
	 * the metamodel
	 * 
	 * @param output
	 * @throws IOException
	 */
	abstract protected void outputUniqueXMLProperties(PrintStream output) throws IOException;

	protected boolean hasUniqueXMLSubElements() {
		return true;
	}

	protected void outputIndentedNewLine(PrintStream output, int indentLevel) throws IOException {
		// Every element starts on a new line, indented with one tab per level.
		output.print('\n');
		for (int i = 0; i < indentLevel; i++) {
			output.print('\t');
		}
	}

	/*********************************************************************************************
	 * IModelObjectControl imp
	 **********************************************************************************************/

	public void removeFromCache() {
		changeState(ModelObjectStateEnum.Removed);
	}

	public IModelObject getLatestObject() {
		IModelObject result = this;

		// If we're already the latest existing object, nothing else to do
		if (!isActive()) {
			// Otherwise, need to use a merge key query to find the one that's active.
			ModelObjectKey myKeyData = getKeyData();

			// Load the object using the key - and returns latest version
			result = modelRepository.getObject(myKeyData);
		}

		return result;
	}

	public boolean adjustObject() {
		return false;
	}

}

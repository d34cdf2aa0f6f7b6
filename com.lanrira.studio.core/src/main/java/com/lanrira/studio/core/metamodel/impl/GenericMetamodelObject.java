package com.lanrira.studio.core.metamodel.impl;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic implementation of metamodel object. This class provides
 * a default implementation of methods that can be used by all other
 * metamodel object classes.
 */
public abstract class GenericMetamodelObject implements IMetamodelObject, IMetamodelObjectControl {
	
	// Transient; recreated by resumeFromDb()
	protected transient Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = -5365652871137106163L;

	private String name = null;
	private IMetamodelObject parent = null;
	private String description = null;

	private MetamodelPropertiesDescriptors propertiesDescriptors = new MetamodelPropertiesDescriptors();

	/**
	 * equals() compares only the class and this id. Two instances of the same class that both
	 * still have id 0 are therefore equal.
	 */
	private int id = 0;
	private boolean unique = false;
	/**
	 * Lets finalizeHierarchy() tell an explicit setUnique(false) apart from the default.
	 */
	private boolean uniqueSet = false;
	private PluginsRepository plugins = null; // handlers for various plugin types
	private String pathSeparator = null;
	
	/**
	 * This property represents the relative importance of this object among the ones
	 * of the same type. If not set, it is inherited from the parent in finalizeHierarchy().
	 */
	private int rawWeight = 0;

	private float weight = 0;

	/**
	 * Non-static, so it uses the enclosing object's logger.
	 */
	protected class MetamodelPropertiesDescriptors {
		private final List<MetamodelPropertyDescriptor> descriptors = new ArrayList<MetamodelPropertyDescriptor>(1);

		/**
		 * Mirrors descriptors, keyed by name.
		 */
		private Map<String, MetamodelPropertyDescriptor> descriptorsTable = new HashMap<String, MetamodelPropertyDescriptor>(1, 1.0f);

		boolean locked = false; // adding descriptors after locking logs an error

		public List<MetamodelPropertyDescriptor> getDescriptors() {
			return descriptors;
		}

		/**
		 * Adds new metamodel properties descriptor.
		 * 
		 * @param newDescriptor
		 */
		public void addDescriptor(MetamodelPropertyDescriptor newDescriptor) {
			// Locking does not block the change: the error is logged and the descriptor is still
			// added.
			if (locked && logger.isErrorEnabled())
				logger.error("MetamodelPropertiesDescriptors cannot be changed after locking");
			// A descriptor with an existing name replaces the old one and keeps its ordinal.
			MetamodelPropertyDescriptor existingDescritor = descriptorsTable.get(newDescriptor.getName());
			if (existingDescritor != null)
				replaceDescriptor(existingDescritor, newDescriptor);
			else
				addNewDescriptor(newDescriptor);
		}

		private void addNewDescriptor(MetamodelPropertyDescriptor newDescriptor) {
			// The ordinal is the append position: the first descriptor gets 0, the third gets 2.
			newDescriptor.setOrdinal(descriptors.size());
			boolean added = descriptors.add(newDescriptor);
			assert (added);
			descriptorsTable.put(newDescriptor.getName(), newDescriptor);
		}

		private void replaceDescriptor(MetamodelPropertyDescriptor existingDescritor,
				MetamodelPropertyDescriptor newDescriptor) {
			descriptors.remove(existingDescritor);
			descriptorsTable.remove(existingDescritor.getName());
			// The replacement takes the old ordinal but is appended at the end. The sort below
			// puts the list back into the descriptors' natural order.
			newDescriptor.setOrdinal(existingDescritor.getOrdinal());
			boolean added = descriptors.add(newDescriptor);
			assert (added);
			descriptorsTable.put(newDescriptor.getName(), newDescriptor);
			Collections.sort(descriptors);
		}

		/**
		 * Return property descriptor by name.
		 * Returns null if property descriptor does not exist.
		 * 
		 * @param name
		 * @return propertyDescriptor
		 */
		public MetamodelPropertyDescriptor getDescriptorByName(String name) {
			return descriptorsTable.get(name);
		}

		/**
		 * Finalize initialization of descriptors: trims the list and
		 * rebuilds the lookup table, then marks the descriptors as locked.
		 */
		public void lock() {
			((ArrayList<MetamodelPropertyDescriptor>) descriptors).trimToSize();
			// Sized to the exact count with load factor 1.0, so all entries fit without a resize.
			descriptorsTable = new HashMap<String, MetamodelPropertyDescriptor>(descriptors.size(), 1.0f);
			for (MetamodelPropertyDescriptor desc : descriptors)
				descriptorsTable.put(desc.getName(), desc);
			locked = true;
		}
	}
	
	/**
	 * Direct children of this object.
	 */
	private final List<IMetamodelObject> children = new UniqueList<IMetamodelObject>();
	/**
	 * This list contains a reference to all children and descendants of any descendant
	 * (it could be just one or many levels lower than this one)
	 */
	private final List<IMetamodelObject> descendants = new UniqueList<IMetamodelObject>();
	/**
	 * This list contains a reference to all parent objects (parent of parent of mine, and so on ...)
	 */
	private final List<IMetamodelObject> ascendants = new UniqueList<IMetamodelObject>();

	// Not serialized
	protected transient IModelRepository modelRepository = null;
	

	/**
	 * Constructor.
	 */
	public GenericMetamodelObject() {
		plugins = new PluginsRepository();
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.uniqueSet = true;
		this.unique = unique;
	}

	public IMetamodelObject getParent() {
		return parent;
	}

	/**
	 * Ascendants become the parent followed by the parent's ascendants. Existing children are
	 * re-parented so their ascendant lists gain the new ancestors too.
	 */
	public void setParent(IMetamodelObject parent) {
		this.parent = parent;
		if (parent != null) {
			this.ascendants.add(parent);
			this.ascendants.addAll(parent.getAscendants());
			for (IMetamodelObject child : children)
				((IMetamodelObjectControl) child).setParent(this);

			// Child and descendant registration only happens for GenericMetamodelObject parents.
			// Other parents are only stored as the reference.
			if (parent instanceof GenericMetamodelObject) {
				GenericMetamodelObject gmoParent = (GenericMetamodelObject) parent;
				// addChild() and addDescendant() walk up the parent chain, so every ancestor
				// learns of this object and its subtree.
				gmoParent.addChild(this);
				for (IMetamodelObject child : children)
					gmoParent.addDescendant(child);
				for (IMetamodelObject descendant : descendants)
					gmoParent.addDescendant(descendant);
			}
		}
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}
	
	public int getRawWeight() {
		return rawWeight;
	}

	public void setRawWeight(int rawWeight) {
		this.rawWeight = rawWeight;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int serialNumber) {
		this.id = serialNumber;
	}

	public void addPlugin(IMetamodelObjectPlugin plugin) {
		plugins.addPlugin(plugin);
	}

	@SuppressWarnings("unchecked")
	public List<? extends IMetamodelObjectPlugin> getPluginsOfType(MetamodelObjectPluginTypeEnum type) {
		return plugins.getPluginsOfType(type);
	}
	
	

	public String getPathSeparator() {
		return pathSeparator;
	}

	
	public void setPathSeparator(String pathDelimiter) {
		this.pathSeparator = pathDelimiter;
	}

	//=======================================
	// ModelObject management
	//=======================================
	public IModelRepository getModelRepository() {
		return modelRepository;
	}
	
	public void setModelRepository(IModelRepository modelRepository) {
		this.modelRepository = modelRepository;
	}
	
	public IModelObjectControl createModelObject() {
		// Id 0 asks the repository for a new object; recycleModelObject() passes the old id
		// instead. Requires setModelRepository() to have been called.
		return getModelRepository().createObject(this, 0);
	}

	public IModelObjectControl recycleModelObject(IModelObjectControl deletedObject) {
		// Precondition: only deleted objects can be recycled.
		assert (deletedObject.getState() == ModelObjectStateEnum.Deleted);
		if (logger.isTraceEnabled())
			logger.trace("Recycling object: " + deletedObject);
		// The new object reuses the deleted object's id and copies its in-DB flag.
		IModelObjectControl result = getModelRepository().createObject(this, deletedObject.getId());
		if (deletedObject.isInDb())
			result.setInDb(true);
		// The old object is recycled only after its replacement exists.
		deletedObject.recycle();
		return result;
	}

	
	public IModelObject retreiveModelObject(int id) {
		ModelObjectKey key = new ModelObjectKey(this, id);
		return getModelRepository().getObject(key);
	}

	public IModelObject retreiveModelObject(ModelObjectKey keyData) {
		return getModelRepository().getObject(keyData);
	}
	
	/**
	 * Return the list of model objects that match the searching criteria
	 * @param keyData
	 * @return object list
	 * @see com.lanrira.studio.core.model.ModelObjectKey
	 */
	public List<? extends IModelObject> retreiveModelObjects(ModelObjectKey keyData) {
		return getModelRepository().getObjects(keyData);
	}
	
	/**
	 * Return the number of objects that match the searching criteria
	 * @param keyData
	 * @return count
	 * @see com.lanrira.studio.core.model.ModelObjectKey
	 */
	public int retreiveModelObjectsCount(ModelObjectKey keyData) {
		return getModelRepository().countObjects(keyData);
	}

	
	@Override
	public boolean equals(Object o) {
		if (this == o) 
            return true;
        if (o == null)
            return false;
        // Exact class match, so a subclass instance is never equal to a superclass instance with
        // the same id.
        if (o.getClass() != this.getClass())
            return false;
        if (id == ((IMetamodelObject) o).getId())
        	return true;
        return false;
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + id;
	}

	/**
	 * Method is called when this object is loaded from DB.
	 * It recreates the transient logger.
	 */
	public void resumeFromDb() {
		logger = LogFactory.getLog(getClass());
	}

	/**
	 * Registers a new child for this object.
	 * 
	 * @param child
	 */
	protected void addChild(IMetamodelObject child) {
		// The child is also recorded as a descendant here and in every GenericMetamodelObject
		// ancestor.
		children.add(child);
		descendants.add(child);
		if (parent instanceof GenericMetamodelObject)
			((GenericMetamodelObject) parent).addDescendant(child);
	}

	/**
	 * Registers a new descendant (could be lower by more levels).
	 * 
	 * @param child
	 */
	protected void addDescendant(IMetamodelObject child) {
		descendants.add(child);
		if (parent instanceof GenericMetamodelObject)
			((GenericMetamodelObject) parent).addDescendant(child);
	}

	public List<IMetamodelObject> getChildren() {
		return children;
	}

	public List<IMetamodelObject> getDescendants() {
		return descendants;
	}

	public List<IMetamodelObject> getAscendants() {
		return ascendants;
	}

	/**
	 * Returns the properties descriptors of this object (after
	 * finalizeHierarchy() these include the parent's descriptors).
	 * 
	 * @see com.lanrira.studio.core.metamodel.IMetamodelObject#getPropertiesDescriptors()
	 */
	public List<MetamodelPropertyDescriptor> getPropertiesDescriptors() {
		return propertiesDescriptors.getDescriptors();
	}

	/**
	 * Checks if object has a parent that contains properties descriptors
	 * or if it itself has any properties descriptor.
	 * 
	 * @return true if yes
	 */
	public boolean hasPropertiesDescriptors() {
		// Inherited descriptors are counted only after finalizeHierarchy() has merged them in.
		if (propertiesDescriptors.getDescriptors().size() > 0)
			return true;
		else
			return false;
	}
		

	/**
	 * Return property descriptor by name.
	 * Returns null if property descriptor does not exist.
	 * 
	 * @param propertyName
	 * @return propertyDescriptor
	 */
	public MetamodelPropertyDescriptor getPropertyDescriptor(String propertyName) {
		return propertiesDescriptors.getDescriptorByName(propertyName);
	}

	/**
	 * Adds new metamodel properties descriptor.
	 * 
	 * @param newDescriptor
	 */
	public void addPropertyDescriptor(MetamodelPropertyDescriptor newDescriptor) {
		propertiesDescriptors.addDescriptor(newDescriptor);
	}
	
	/**
	 * Sets some hierarchy dependent values (to be used only once when
	 * repository is completely loaded).
	 * Calls all children finalizeHierarchy();
	 */
	public void finalizeHierarchy() {
		if (parent != null) {
			// Keep this object's own descriptors before the holder is replaced below.
			List<MetamodelPropertyDescriptor> myDescriptors = propertiesDescriptors.getDescriptors();
			List<MetamodelPropertyDescriptor> parentDescriptors = parent.getPropertiesDescriptors();
			
			// A fresh, unlocked holder is filled with the parent's descriptors first, then this
			// object's own. An own descriptor with a parent's name takes the parent's ordinal.
			// Example: parent [a, b] and own [b', c] give a=0, b'=1, c=2.
			propertiesDescriptors = new MetamodelPropertiesDescriptors();
			// Cloned so that the ordinals set here do not renumber the parent's descriptor
			// objects.
			for (MetamodelPropertyDescriptor parentDescriptor : parentDescriptors)
				propertiesDescriptors.addDescriptor(parentDescriptor.clone());
			for (MetamodelPropertyDescriptor descriptor : myDescriptors)
				propertiesDescriptors.addDescriptor(descriptor);
			if (pathSeparator == null)
				pathSeparator = parent.getPathSeparator();
			
			// After locking, addPropertyDescriptor() logs an error.
			propertiesDescriptors.lock();
			
			// Inheriting from the parent assumes the parent was finalized first. The top-down
			// recursion below ensures this when it starts at the root.
			if (!uniqueSet)
				unique = parent.isUnique();
			
			// Any value of 0 or below counts as unset, including negative weights.
			if (rawWeight <= 0)
				rawWeight  = ((IMetamodelObjectControl)parent).getRawWeight();

		}
		// Children are finalized after this object, so they inherit values that are already
		// resolved.
		if (children != null)
			for (IMetamodelObject child : children)
				((IMetamodelObjectControl) child).finalizeHierarchy();
	}

	public void setObjectType(MetamodelObjectTypeEnum type) {
		// Only checks the value: the object type is fixed by getObjectType() and cannot be
		// changed.
		if (type != getObjectType())
			throw new IllegalArgumentException("Object type must match. "
					+ "Expected: " + getObjectType() + ", got: " + type);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		sb.append(" (");
		sb.append(getObjectType().getDisplayName());
		sb.append(", ");
		sb.append(id);
		sb.append(")");
		return sb.toString();
	}
}

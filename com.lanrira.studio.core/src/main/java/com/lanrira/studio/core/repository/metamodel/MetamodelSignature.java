package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The metamodel signature object.
 * This object would be stored in the object repository and compared with a new version 
 * upon metamodel initialization. If the two signatures are identical the application
 * would not reset the model.
 * The signature checks that the right objects are included and that their type and ID
 * are identical. 
 * 
 */
public class MetamodelSignature implements Serializable {
	
	/**
	 * The serialVersionUID.
	 */
	private static final long serialVersionUID = 3018446923019997332L;

	/**
	 * The signature of an object.
	 * The verification compares the ID, type, name and implementation class.
	 */
	private class MetamodelObjectSignature implements Serializable {
		
		/**
		 * The serialVersionUID.
		 */
		private static final long serialVersionUID = -7397199792007889836L;
		
		/**
		 * The type of the object.
		 */
		private MetamodelObjectTypeEnum type = null;
		
		/**
		 * The ID of the object.
		 */
		private int id = -1;

		/**
		 * The name of the object.
		 */
		private String name = null;

		/**
		 * The name of the implementation class.
		 */
		private String implClass = null;
		
		/**
		 * The basic constructor.
		 * @param metamodelObject The metamodel object.
		 */
		MetamodelObjectSignature(IMetamodelObject metamodelObject) {
			this.type = metamodelObject.getObjectType();
			this.id = metamodelObject.getId();
			this.name = metamodelObject.getName();
			this.implClass = metamodelObject.getClass().getName();
		}
		
		/**
		 * Get the object type.
		 * @return The object type.
		 */
		public MetamodelObjectTypeEnum getType() {
			return type;
		}
		
		/**
		 * Get the ID.
		 * @return The ID.
		 */
		public int getId() {
			return id;
		}
		
		/**
		 * Test equality with a metamodel object.
		 * @param obj The object to test equality with.
		 * @return Whether this is equals to obj.
		 */
		@Override
		public boolean equals(Object obj) {
			// Matches against a metamodel object. Any other argument falls back to identity
			// equality.
			if(obj instanceof IMetamodelObject) {
				return equalsModelObject((IMetamodelObject)obj);
			} else {
				return super.equals(obj);
			}
		}
		
		/**
		 * An internal method to fast-compare the signature to an object.
		 * @param obj The metamodel object to compare to.
		 * @return Whether the signature matches the object.
		 */
		private boolean equalsModelObject(IMetamodelObject obj) {
			// Every one of ID, type, name and runtime class name must match. Changing an object's
			// implementation class therefore counts as a metamodel change.
			if(this.id == obj.getId() && this.type.equals(obj.getObjectType()) && this.name.equals(obj.getName()) && this.implClass.equals(obj.getClass().getName())) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * The signatures map.
	 */
	private Map<String, MetamodelObjectSignature> signatures = null;
	
	/**
	 * The basic constructor based on the objects stored.
	 * @param objectsStorage The objects map. 
	 */
	protected MetamodelSignature(MetamodelRepository.ObjectsMap[] objectsStorage) {
		this.signatures = new HashMap<String, MetamodelObjectSignature>();
		for(MetamodelRepository.ObjectsMap objectsMap: objectsStorage) {
			Collection<IMetamodelObject> objects = objectsMap.getObjects();
			
			for(IMetamodelObject metamodelObject: objects) {
				addObject(metamodelObject);
			}
		}
	}
	
	/**
	 * Add a metamodel object to the signature.
	 * @param metamodelObject The metamodel object to add.
	 */
	private void addObject(IMetamodelObject metamodelObject){
		MetamodelObjectSignature signature = new MetamodelObjectSignature(metamodelObject);
		// The key is the type's enum name followed by the ID, for example type X with ID 12 gives
		// "X12". That pair must be unique within a signature.
		signatures.put(new StringBuilder(50).append(signature.getType().name()).append(signature.getId()).toString(), signature);
	}
	
	/**
	 * Test equality with another storage.
	 * @param obj The object representing another store.
	 * @return Whether the two stores are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is checked against a live ObjectsMap array, not against another signature. That
		// is how the repository compares a stored signature with freshly loaded objects.
		if(obj instanceof MetamodelRepository.ObjectsMap[]) {
			return equalsStorage((MetamodelRepository.ObjectsMap[])obj);
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Check that every object in the storage has a matching signature.
	 * @param objectsStorage The storage to check.
	 * @return Whether all the objects match.
	 */
	private boolean equalsStorage(MetamodelRepository.ObjectsMap[] objectsStorage) {
		// Returns true for an empty storage, and also when the storage holds fewer objects than
		// the signature.
		for(MetamodelRepository.ObjectsMap objectsMap: objectsStorage) {
			Collection<IMetamodelObject> objects = objectsMap.getObjects();
			
			for(IMetamodelObject metamodelObject: objects) {
				if(!this.objectSignatureExists(metamodelObject)) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Check whether a matching signature exists for an object, keyed by type name and ID.
	 * @param metamodelObject The object to look up.
	 * @return Whether a matching signature exists.
	 */
	private boolean objectSignatureExists(IMetamodelObject metamodelObject) {
		MetamodelObjectSignature currentSignature = signatures.get(new StringBuilder(50).append(metamodelObject.getObjectType().name()).append(metamodelObject.getId()).toString());
		if(currentSignature == null) {
			return false;
		} else {
			return currentSignature.equals(metamodelObject);
		}
	}
}

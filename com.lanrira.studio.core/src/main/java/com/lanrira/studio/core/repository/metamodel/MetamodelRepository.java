package com.lanrira.studio.core.repository.metamodel;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.impl.PluginsRepository;
import com.lanrira.studio.core.repository.metamodel.db.MetamodelDataAccessLayer;
import com.lanrira.studio.core.repository.metamodel.xml.MetamodelXmlReader;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.repository.object.IObjectRespository;
import com.lanrira.studio.core.repository.object.IRepositoryObjectWrapper;
import com.lanrira.studio.core.system.IUserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IPath;

/**
 * This is the class which stores all the metamodel objects. 
 * Objects are stored in a {@link Map} according to the object type, as
 * represented by the {@link com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum MetamodelObjectTypeEnum}.
 * The actual implementation uses a {@link ObjectsMap} class
 * 
 */
public class MetamodelRepository implements IMetamodelRepository, IMetamodelRepositoryRegistrar, Serializable {
	
	/**
	 * The serialVersion UID.
	 */
	private static final long serialVersionUID = -3352156210638996133L;
	
	/**
	 * The key for storing the metamodel signature in the object repository.
	 */
	private static final String OBJECT_REPOSITORY_NAME = "MetamodelRepositorySignature";
	
	/**
	 * The standard log object.
	 */
	private final transient Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * The wrapper of the metamodel xml files.
	 */
	private transient MetamodelXmlReader xmlReader = null;
	
	/**
	 * The frontend interface to the database.
	 */
	private transient MetamodelDataAccessLayer dataAccessLayer = null;
	
	/**
	 * The initializer of the metamodel repository.
	 */
	private transient MetamodelInitializer metamodelInitializer = null;
	
	/**
	 * The repository of the model.
	 */
	private transient IModelRepository modelRepository = null;
	
	/**
	 * The repository of the objects.
	 */
	private transient IObjectRespository objectRepository = null;
	
	/**
	 * The distinct storages of the metamodel objects.
	 */
	private ObjectsMap[] objectStorage = null;
	
	/**
	 * The metamodel objects plugins storage.
	 */
	private PluginsRepository pluginStorage = null;
	
	/**
	 * Whether the metamodel registration is currently opened.
	 */
	private boolean registrationOpen = false;

	/**
	 * An internal class for storing the metamodel objects. 
	 * This implementation wraps a simple {@link Map}.
	 * 
	 */
	protected class ObjectsMap implements Serializable {
		
		/**
		 * The serial version UID.
		 */
		private static final long serialVersionUID = 5870124154841967406L;

		/**
		 * The repository of the objects of a specific type.
		 */
		private Map<String, IMetamodelObject> objects = null;
		
		/**
		 * The max automatic object ID created in the repository.
		 */
		private int maxId = 1;
		
		/**
		 * The generic object.
		 */
		private IMetamodelObject genericObject = null;
		
		/**
		 * The basic constructor.
		 */
		public ObjectsMap() {
			objects = new HashMap<String, IMetamodelObject>();
		}

		/**
		 * Get the objects.
		 * @return The objects.
		 */
		protected Collection<IMetamodelObject> getObjects() {
			return this.objects.values();
		}
		
		/**
		 * Add an object.
		 * @param object The object to add.
		 */
		private void addObject(IMetamodelObjectControl object) {
			// IDs count from 1 separately for each type, in registration order. The signature is
			// keyed by type and ID, so loading the same objects in a different order gives new IDs
			// and causes a model reset.
			object.setId(maxId++);
			// A second object with the same name replaces the first in the map, but still uses up
			// the next ID.
			objects.put(object.getName(), object);
		}
		
		/**
		 * Get an object by name.
		 * @param objectName The name of the object.
		 * @return The requested object.
		 */
		private IMetamodelObject getObject(String objectName) {
			return objects.get(objectName);
		}
		
		/**
		 * Get the generic object.
		 * @return The generic object.
		 */
		public IMetamodelObject getGenericObject() {
			return genericObject;
		}
		
		/**
		 * Set the generic object.
		 * @param genericObject The generic object to set.
		 */
		public void setGenericObject(IMetamodelObject genericObject) {
			this.genericObject = genericObject;
		}
	}
	
	/**
	 * Get the object repository.
	 * @return The object repository.
	 */
	private IObjectRespository getObjectRepository() {
		return objectRepository;
	}

	/**
	 * Set an object repository to be used.
	 * @param objectRepository The object repository.
	 */
	public void setObjectRepository(IObjectRespository objectRepository) {
		this.objectRepository = objectRepository;
	}
	
	/**
	 * Get the object storage by object type.
	 * @param type The object type.
	 * @return The objects storage.
	 */
	private ObjectsMap getObjectsMap(MetamodelObjectTypeEnum type) {
		// Storage is indexed by enum ordinal. It needs initiateMetamodelRegistration to have run,
		// because objectStorage is null before that.
		return objectStorage[type.ordinal()];
	}
	
	/**
	 * Get the plugins storage.
	 * If the storage does not exist it will be lazily created.
	 * @return The plugins storage.
	 */
	private PluginsRepository getPluginStorage() {
		// Created lazily, and kept across resets because initiateMetamodelRegistration does not
		// touch it.
		if (pluginStorage == null) {
			pluginStorage = new PluginsRepository();
		}
		return pluginStorage;
	}
	
	/**
	 * Reset the repository.
	 */
	public synchronized void reset() {
		if(logger.isDebugEnabled())logger.debug("Metamodel initialization - start");
		// The flag stays true if any step below throws.
		this.registrationOpen = true;
		this.dataAccessLayer.startMetamodelInitialization();
		this.dataAccessLayer.resetDbMetamodel();
		
		MetmodelFileList metamodelFiles = null;
		// Read failures are logged and swallowed here so that the model repository and the data
		// access layer still go through their start and finish steps.
		try {
			// Reading metamodel files
			metamodelFiles = this.readRepositoryFromFiles();
			if(metamodelFiles == null) {
				throw new FileNotFoundException("Failed to located metamodel files");
			}
		} catch(Throwable e) {
			logger.error("Failed to read metamodel files", e);
		}
		
		// A failed read keeps the stored model and signature, so the model is reloaded as it is. Only
		// a metamodel read in full and found changed resets the model and stores a new signature.
		boolean metamodelUnchanged = (metamodelFiles != null) ? compareSignatureWithPrevious(metamodelFiles) : true;
		if(metamodelUnchanged) {
			if(logger.isDebugEnabled()) {
				logger.debug("Metamodel initialization: metamodel unchanged, reloading model");
			}
			this.modelRepository.reloadRepository();
		} else {
			logger.info("Metamodel initialization: ** metamodel changed ** reseting model");
			this.modelRepository.resetRepository();
			updateSignature();
		}
		
		this.dataAccessLayer.finishMetamodelInitialization();
		this.registrationOpen = false;
		if(logger.isDebugEnabled())logger.debug("Metamodel initialization - complete");
	}

	/**
	 * Update the repository with the extra fields read from the db.
	 */
	private void updateExtraFields() {
		for(ObjectsMap objects: objectStorage) {
			for(IMetamodelObject object: objects.getObjects()){
					dataAccessLayer.updateMetamodelObject(object); 
			}
		}
	}
	
	/**
	 * Update the signature in the object repository for the new metamodel.
	 */
	private void updateSignature() {
		MetamodelSignature signature = new MetamodelSignature(objectStorage);
		objectRepository.setObject(OBJECT_REPOSITORY_NAME, signature);
	}

	/**
	 * Compare the signature and update dates.
	 * @param metamodelFiles The list of metamodel files for signature.
	 * @return Whether the metamodel did not change.
	 */
	private boolean compareSignatureWithPrevious(MetmodelFileList metamodelFiles) {
		IRepositoryObjectWrapper previousObject = getObjectRepository().getObject(OBJECT_REPOSITORY_NAME);
		if(previousObject == null) return false;
		Date latestUpdate = metamodelFiles.getLatestUpdate();
		if(latestUpdate == null) return false;
		// The stored signature is trusted only if it was saved strictly after the newest metamodel
		// or beans file changed. Equal timestamps count as a change.
		if(previousObject.getLastUpdate().after(latestUpdate)) {
			MetamodelSignature previousSignature = (MetamodelSignature) previousObject.getObject();
			// Compares the stored signature with the objects just loaded, keyed by type and ID.
			// Only the current objects are checked, so a stored signature that has extra entries
			// still matches.
			return previousSignature.equals(this.objectStorage);
		}
		return false;
	}

	/**
	 * Read the repository information from XML files.
	 * @return The list of files read from.
	 */
	private MetmodelFileList readRepositoryFromFiles() {
		
		MetmodelFileList metamodelFiles = null;
		long before = System.currentTimeMillis();
		
		// This must run first. It replaces the whole object storage with empty maps, so anything
		// registered earlier is dropped and IDs restart at 1.
		initiateMetamodelRegistration();
		
		IPath metamodelPath = LanriraCorePlugin.getDefault().getStateLocation().addTrailingSeparator().append("metamodel");
		File metamodelDirectory = metamodelPath.toFile();
		
		if(this.metamodelInitializer.validateDirectory(metamodelDirectory)) {			
			this.metamodelInitializer.refreshConfigFilesTo(metamodelPath);
			metamodelFiles = this.metamodelInitializer.getMetamodelFiles(metamodelDirectory);
			this.xmlReader.loadFiles(metamodelFiles);
			
		}
		
		// This runs even when the directory fails validation and no files were loaded.
		finalizeMetamodelRegistration();
		
		if(logger.isTraceEnabled()) {
			logger.trace(new StringBuilder(60).append("Read Metamodel Repository From Files complete, total time: ").append(System.currentTimeMillis() - before).toString());
		}
		return metamodelFiles;
	}
	
	/**
	 * Set the xml reader.
	 * @param xmlReader The xml reader to set.
	 */
	public final void setXmlReader(MetamodelXmlReader xmlReader) {
		this.xmlReader = xmlReader;
	}
	
	/**
	 * Set the metamodel initializer.
	 * @param metamodelInitializer The metamodel initializer to set.
	 */
	public void setMetamodelInitializer(MetamodelInitializer metamodelInitializer) {
		this.metamodelInitializer = metamodelInitializer;
	}
	
	/**
	 * Set the data access layer.
	 * @param dataAccessLayer The data access layer to set.
	 */
	public void setDataAccessLayer(MetamodelDataAccessLayer dataAccessLayer) {
		this.dataAccessLayer = dataAccessLayer;
	}

	/**
	 * Set the model repository.
	 * @param modelRepository The model repository to set.
	 */
	public void setModelRepository(IModelRepository modelRepository) {
		// Acts only when a different instance is passed, so repeated calls with the same
		// repository do nothing.
		if(this.modelRepository != modelRepository) {
			this.modelRepository = modelRepository;
			modelRepository.setMetamodelRepository(this);
			
			// Objects that are already registered still reference the old repository, so each one
			// is repointed.
			if(this.objectStorage != null) {
				// This was reset, needs to update the object storage
				for(ObjectsMap objects: objectStorage) {
					for(IMetamodelObject object: objects.getObjects()){
							((IMetamodelObjectControl)object).setModelRepository(modelRepository); 
					}
				}
			}
		}
	}
	/**
	 * Get an object by type and name.
	 * @param type The type of the object.
	 * @param name The name of the object.
	 * @return The requested object.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepository#getObject(com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum, java.lang.String)
	 */
	public IMetamodelObject getObject(MetamodelObjectTypeEnum type, String name) {
		return getObjectsMap(type).getObject(name);
	}
	
	/**
	 * Get an object by type and ID.
	 * This operation is not optimized and should be used with care.
	 * @param type The type of the object.
	 * @param id The ID of the object.
	 * @return The requested object.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepository#getObject(com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum, int)
	 */
	public IMetamodelObject getObject(MetamodelObjectTypeEnum type, int id) {
		// This is a linear scan, because the map is keyed by name rather than by ID. It returns
		// null when no object has that ID.
		for(IMetamodelObject currentObject: getObjectsMap(type).getObjects()) {
			if(currentObject.getId() == id) {
				return currentObject;
			}
		}
		return null;
	}
	
	/**
	 * Get all the objects of a type.
	 * @param type The type of the object.
	 * @return The objects.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepository#getObjects(com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum)
	 */
	public Collection<IMetamodelObject> getObjects(MetamodelObjectTypeEnum type) {
		return getObjectsMap(type).getObjects();
	}

	/**
	 * Get the generic object.
	 * The generic object is for default behaviors.
	 * @param type The type of the object.
	 * @return The generic object.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepository#getGenericObject(com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum)
	 */
	public IMetamodelObject getGenericObject(MetamodelObjectTypeEnum type) {
		return getObjectsMap(type).getGenericObject();
	}
	
	/**
	 * Check if an object can be registered.
	 * @param objectName The name of the object.
	 * @param type The type of the object.
	 * @return Whether the object registration is allowed.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#canRegisterObject(java.lang.String, com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum)
	 */
	public boolean canRegisterObject(String objectName, MetamodelObjectTypeEnum type) {
		
		// Uses the same rule as registerObject: true only if some user info entry returns "true".
		// A null list gives false.
		boolean result = false;
		
		List<IUserInfo> userInfo = LanriraCorePlugin.getDefault().getUserInfo();
		if(userInfo != null) {
			for(IUserInfo currUserInfo: userInfo) {
				String data = (String) currUserInfo.getData(objectName, type);
				
				if("true".equals(data)) {
					result = true;
					break;
				}
			}
			
			if(logger.isTraceEnabled()) logger.trace(new StringBuilder(50).append("canRegisterObject checked ").append(type.getDisplayName()).append(":").append(objectName).append(" > ").append(result).toString());
		} else {
			if(logger.isTraceEnabled())logger.trace("No user info, canRegisterObject fails");
		}
		
		return result;
	}

	/**
	 * Register a metamodel object.
	 * @param metamodelObject The metamodel object to register.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#registerObject(com.lanrira.studio.core.metamodel.IMetamodelObjectControl)
	 */
	public void registerObject(IMetamodelObjectControl metamodelObject) {
		
		List<IUserInfo> userInfo = LanriraCorePlugin.getDefault().getUserInfo();
		if(userInfo != null) {
			boolean go = false;
			for(IUserInfo currUserInfo: userInfo) {
				String data = (String) currUserInfo.getData(metamodelObject.getName(), metamodelObject.getObjectType());
				
				if("true".equals(data)) {
					go = true;
					break;
				}
			}
			
			// The object is registered only if at least one user info entry returns the string
			// "true" for its name and type. A null user info list registers nothing.
			if(go) {
				ObjectsMap objectsMap = getObjectsMap(metamodelObject.getObjectType());
				// The model repository is attached before the object is stored, so stored objects
				// always carry the current repository.
				metamodelObject.setModelRepository(modelRepository);
				objectsMap.addObject(metamodelObject);
				// Only an object named exactly "#generic" becomes the type's generic object. If
				// several are registered, the last one wins.
				if("#generic".equals(metamodelObject.getName())){
					objectsMap.setGenericObject(metamodelObject);
				}
				// Every registered object is written to the data access layer immediately, and the
				// write happens during registration rather than at finalization.
				dataAccessLayer.writeMetamodelObject(metamodelObject);
			} else {
				logger.info(new StringBuilder(50).append("Ignoring unauthorized object: ").append(metamodelObject.getObjectType().getDisplayName()).append(":").append(metamodelObject.getName()).toString());
			}
			
		} else {
			if(logger.isTraceEnabled())logger.trace("No user info, ignoring object");
		}

	}

	/**
	 * Register a general metamodel plugin.
	 * @param metamodelPlugin The plugin to register.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#registerGeneralPlugin(com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin)
	 */
	public void registerGeneralPlugin(IMetamodelObjectPlugin metamodelPlugin) {
		this.getPluginStorage().addPlugin(metamodelPlugin);
	}

	/**
	 * Get the general plugins.
	 * @param type The type of plugin to fetch.
	 * @return The plugins.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#getGeneralPlugins(com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum)
	 */
	public List<? extends IMetamodelObjectPlugin> getGeneralPlugins(MetamodelObjectPluginTypeEnum type) {
		return this.getPluginStorage().getPluginsOfType(type);
	}
	
	/**
	 * Add an object plugin to the registrar.
	 * @param plugin The object plugin to add.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#addPlugin(com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin)
	 */
	public void addPlugin(IMetamodelObjectPlugin plugin) {
		this.registerGeneralPlugin(plugin);
	}
	
	/**
	 * Get this object as a string.
	 * @return This object as a string.
	 */
	@Override
	public String toString() {
		String result = "";
		
		result = new StringBuilder(260).
		append("[MetamodelRepository: ").
		append(super.toString()).
		append(", xmlReader: ").
		append(this.xmlReader).
		append(", dataAccessLayer: ").
		append(this.dataAccessLayer).
		append(", objectStorage: ").
		append(this.objectStorage).
		append(", pluginStorage: ").
		append(this.pluginStorage).
		append(", registrationOpen: ").
		append(this.registrationOpen).
		append("]").toString();
		
		return result;
		
	}

	/**
	 * Finalize the metamodel registration.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#finalizeMetamodelRegistration()
	 */
	public void finalizeMetamodelRegistration() {
		// Iterate the structure finalizing the hierarchy mechanism and the weights
		for(ObjectsMap objects: objectStorage) {
			if(objects.getGenericObject() != null) {
				((IMetamodelObjectControl)objects.getGenericObject()).finalizeHierarchy();
			}
			finalizeMetamodelWeight(objects);
		}
		
		// Update the extra fields, taken from the db, but updated in the metamodel
		updateExtraFields();
		
		// Validate the final structure
		validateMetamodelStructure();
	}
	
	/**
	 * Finalize all the node weights, normalize to interval 0-1.
	 * @param objectsMap The objects map to finalize.
	 */
	private void finalizeMetamodelWeight(ObjectsMap objectsMap) {
		// Both bounds start at 0, so 0 is always inside the range. For example, raw weights 5 and
		// 10 give 0.5 and 1.0, and raw weights -2, 3 and 8 give 0.0, 0.5 and 1.0.
		int maxWeight = 0;
		int minWeight = 0;
		
		for(IMetamodelObject metamodelObject: objectsMap.getObjects()) {
			int currWeight = ((IMetamodelObjectControl)metamodelObject).getRawWeight();
			if(currWeight > maxWeight) {
				maxWeight = currWeight;
			} else if (currWeight < minWeight){
				minWeight = currWeight;
			}
		}
		
		// When every raw weight is 0, no weight is set and objects keep their previous values.
		if(maxWeight != 0 || minWeight != 0) {
			float normalizedMax = maxWeight - minWeight;
			assert(normalizedMax > 0);
			for(IMetamodelObject metamodelObject: objectsMap.getObjects()) {
				IMetamodelObjectControl currObject = (IMetamodelObjectControl) metamodelObject;
				int currWeight = currObject.getRawWeight();
				float normalizedWeight = (currWeight - minWeight) / normalizedMax;
				assert(normalizedWeight >= 0);
				assert(normalizedWeight <= 1);
				currObject.setWeight(normalizedWeight);
			}
		}
	}

	/**
	 * Validate the metamodel structure.
	 */
	private void validateMetamodelStructure() {
		
	}

	/**
	 * Initiate the metamodel registration for all object types.
	 * @see com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar#initiateMetamodelRegistration()
	 */
	public void initiateMetamodelRegistration() {
		// One map per enum constant, sized from values(). Adding or reordering constants changes
		// the ordinals but stays consistent because both sides use ordinal().
		objectStorage = new ObjectsMap[MetamodelObjectTypeEnum.values().length];
		
		for(MetamodelObjectTypeEnum type: MetamodelObjectTypeEnum.values()) {
			objectStorage[type.ordinal()] = new ObjectsMap();
		}
	}
}

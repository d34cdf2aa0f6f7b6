package com.lanrira.studio.core.repository.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.model.ModelObjectStateEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.db.ModelDataAccessLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelRepository implements IModelRepository, IModelRepositoryCache {
	
	private final Log logger = LogFactory.getLog(getClass());

	private static final int MAX_CACHE_SIZE = 5000;

	private ModelDataAccessLayer modelDataAccessLayer = null;
	
	private IModelBeansFactory beansFactory = null;
		
	private IMetamodelRepository metamodelRepository = null;
	
	/**
	 * Next id to hand out per MetamodelObjectTypeEnum, indexed by ordinal. It stays null until
	 * resetRepository or reloadRepository runs, so createObject without an explicit id needs one
	 * of them first.
	 */
	private int[] maxIds = null;
	
	private ObjectsPile liveObjects = null;
	
	private LinkedList<IModelObjectControl> deletedObjects = null;

	private boolean dirty = false;
	
	private float averagePileSize = 0;
	private int averagePileSizeCount = 0;

	public void initialize() {
		this.liveObjects = new ObjectsPile();
	}

	public void setModelDataAccessLayer(ModelDataAccessLayer modelDataAccessLayer) {
		this.modelDataAccessLayer = modelDataAccessLayer;
	}
	
	protected IModelBeansFactory getBeansFactory() {
		return this.beansFactory;
	}

	public void setBeansFactory(IModelBeansFactory beansFactory) {
		this.beansFactory = beansFactory;
	}
	
	public IMetamodelRepository getMetamodelRepository() {
		return this.metamodelRepository;
	}

	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}
	
	public IModelObjectControl createObject(IMetamodelObject type, int id) {
		IModelObjectControl newObject = getBeansFactory().createObject(type);
		
		if (newObject != null) {
			int i;
			
			if (id > 0) {
				i = id;
			} else {
				// Post-increment hands out the current value and then advances it. After a reload
				// with a stored max id of 41, the first generated id is 42 and the next is 43.
				i = maxIds[type.getObjectType().ordinal()]++;
			}
				
			newObject.setId(i);
			newObject.setModelRepository(this);
			newObject.setMetamodelRepository(metamodelRepository);
			newObject.setType(type);
			
			boolean added = liveObjects.add(newObject);
			if (!added && logger.isErrorEnabled()) {
				logger.error("createObject: New object was not added: " + newObject);
			}
		}
		
		return newObject;
	}
	
	public void markDirtyFromObject(IModelObject modelObject, int changeId) {
		dirty = true;
		
		if (modelObject != null)
			this.liveObjects.objectChanged(modelObject, changeId);
	}
	
	private void markClean() {
		dirty = false;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void cleanup(boolean clearObjectsCache) {
		logSize();
		if (logger.isTraceEnabled())
			logger.trace("***** Before cleanup: " + liveObjects.toString());

		class ObjectCleaner implements ObjectsPile.IObjectHandler {
			int dirtyHandled = 0;
			int dirtyLeft = 0;
			
			@Override
			public void handleObject(IModelObjectControl object) {
				if (!object.isClean()) {
					dirtyHandled++;
					if (!cleanupObject(object)) {
						dirtyLeft++;
					}
				}
			}
		}
		
		ObjectCleaner cleaner = new ObjectCleaner();
		liveObjects.handleObjects(cleaner);
		
		if (logger.isTraceEnabled())
			logger.trace(">> model repository cleanup deleted objects: " + deletedObjects);
		
		// Deletions run only after handleObjects has finished, so deleteObject does not change the
		// pile while it is being walked.
		if (deletedObjects != null) {
			for (IModelObjectControl toDelete: deletedObjects) {
				deleteObject(toDelete);
			}
			
			deletedObjects = null;
		}
		
		if (logger.isDebugEnabled())
			logger.debug(">> model repository cleanup complete" + 
					" - total: " + liveObjects.size() + 
					", dirty: " + cleaner.dirtyHandled + 
					", left: " + cleaner.dirtyLeft);
		
		if (cleaner.dirtyLeft > 0 && logger.isErrorEnabled())
			logger.error(">> model repository cleanup failed to clean all !!!!!");
		
		if (logger.isTraceEnabled())
			logger.trace("***** After cleanup: " + liveObjects.toString());
		
		// The cache is dropped only when every dirty object was handled. reloadRepository clears
		// the pile, which would discard objects that were not yet written.
		if (cleaner.dirtyLeft == 0) {
			if (clearObjectsCache || liveObjects.size() > MAX_CACHE_SIZE) {
				if (logger.isTraceEnabled())
					logger.trace("** clearObjectsCache after cleanup");

				reloadRepository();
			}
		}

		// The repository is marked clean even when some dirty objects were left behind.
		this.markClean();
	}

	public void finalCleanup(boolean clearObjectsCache)
	{
		boolean moreWork;

		// An adjustment can dirty objects again, so cleanup repeats until no adjustObject call
		// reports a change. The loop does not end while some object keeps returning true.
		do 
		{
			// Passing false here means the cache is reloaded at most once, after the loop.
			this.cleanup(false);
			moreWork = performAdjustment();
		}
		while(moreWork);

		if (clearObjectsCache)
		{
			this.reloadRepository();
		}
	}

	private boolean performAdjustment()
	{
		boolean result = false;

		List<? extends IModelObjectControl> lObjectsForAdjustments = modelDataAccessLayer.getDao(MetamodelObjectTypeEnum.ComponentType).retrieveObjectsForAdjustment();

		if(lObjectsForAdjustments == null || lObjectsForAdjustments.isEmpty())
			return result;

		for(IModelObjectControl lObjectToAdjust : lObjectsForAdjustments)
			result |= lObjectToAdjust.adjustObject();

		return result;
	}

	private void logSize()
	{
			
		if (logger.isInfoEnabled())
		{
			int currSize = liveObjects.size();

			if(currSize > 0)
			{
				// Running mean over non-empty samples. The sum uses the old count and the divisor
				// the incremented one: an average of 100 over 3 samples plus a current size of 200
				// gives (300 + 200) / 4 = 125.
				this.averagePileSize = (this.averagePileSize * this.averagePileSizeCount + currSize) / ++this.averagePileSizeCount;
			}

			if(currSize > MAX_CACHE_SIZE)
			{
				logger.info("Repository current pile size over limits, average: " + this.averagePileSize + ", current pile size: " + currSize);
			}
			else if (this.averagePileSize > MAX_CACHE_SIZE)
			{
				logger.warn("Repository average pile size over limits: " + this.averagePileSize + ", current pile size: " + currSize);
			}
			else if(logger.isDebugEnabled())
			{
				logger.debug("Repository pile size within limits, average: " + this.averagePileSize + ", current pile size: " + currSize);
			}
		}
	}
	
	protected boolean cleanupObject(IModelObjectControl dirtyObject) {
		boolean result = false;
		
		switch (dirtyObject.getState()) {
		case Dirty:
			// Objects that are not ready are written only once they are ready. If they are still
			// active they stay dirty and count as left over.
			if (dirtyObject.readyForCleanup()) {
				if (!dirtyObject.isClean())
					writeObject(dirtyObject);
			
				result = true;
			} else {
				// objects that are no longer active are scheduled for deletion
				if (!dirtyObject.isActive()) {
					addToDeletedList(dirtyObject);
					result = true;
				}
			}
			break;
		case Deleted:
		case Recycled:
			addToDeletedList(dirtyObject);
			result = true;
			break;
		default:
			if (logger.isErrorEnabled())
				logger.error("cleanupObject encountered a clean object: " + dirtyObject);
			break;
		}
		
		return result;
	}
	
	protected void addToDeletedList(IModelObjectControl dirtyObject) {
		if (deletedObjects == null)
			deletedObjects = new LinkedList<IModelObjectControl>();
		
		// Deleted objects are processed in the reverse of the order they were scheduled.
		deletedObjects.addFirst(dirtyObject);
	}
	
	protected void deleteObject(IModelObjectControl dirtyObject) {
		// An object that was never stored is only removed from the pile.
		if (dirtyObject.isInDb())
			modelDataAccessLayer.getDao(dirtyObject).delete(dirtyObject);
		
		liveObjects.remove(dirtyObject);
	}
	
	protected void writeObject(IModelObjectControl dirtyObject) {
		if (dirtyObject.isInDb())
			modelDataAccessLayer.getDao(dirtyObject).updateObject(dirtyObject);
		else
			modelDataAccessLayer.getDao(dirtyObject).createObject(dirtyObject);
	}

	public IModelObject getObject(ModelObjectKey keyData) {
		assert(keyData.getGeneralType() != null);
		IModelObject result = null;
		
		// A positive id alone decides the lookup, and the other key fields are ignored.
		if (keyData.getId() > 0) {
			// id supplied, find the element only by its id
			result = this.getObjectById(keyData);
		} else {
			result = this.getObjectInLivePile(keyData); 

			// if no such object in live data, check also in DB
			if (result == null && keyData.getStateMatch().matchesState(ModelObjectStateEnum.Clean)) {
				result = this.getObjectInDao(keyData);
			}
		}

		if (logger.isTraceEnabled())
			logger.trace("getObject " + keyData + ", returned: " + result);
		
		return result;
	}

	/**
	 * Gets an object by its id
	 * Checks in the live cache first and in the DB next.
	 * 
	 * @param keyData - key data to use for seeks
	 * @return - the object found or null
	 */
	private IModelObjectControl getObjectById(ModelObjectKey keyData) {
		IModelObjectControl result = null;

		result = liveObjects.findObjectByTypeId(keyData.getGeneralType(), keyData.getId());
		
		if (result == null) {
			result = modelDataAccessLayer.getDao(keyData.getGeneralType()).retrieveById(keyData.getId());
			if (result != null) {
				assert(result.matchesKeyData(keyData));
				result = this.finalizeRetrievedObject(result);
			}
		}
		
		return result;
	}

	/**
	 * Gets an object by its key properties
	 * Looks only in the live cache and not in the DB
	 * 
	 * @param keyData - key data to use for seeks
	 * @return - the object found or null
	 */
	private IModelObjectControl getObjectInLivePile(ModelObjectKey keyData) {
		// try to find in live objects
		IModelObjectControl result = null;
		
		if (keyData.supportsCompareByCode()) {
			List<IModelObjectControl> liveResults = liveObjects.findObjects(keyData, true);
			int liveResultsCount = 0;;
			if (liveResults != null) 
				liveResultsCount = liveResults.size();
			
			if (liveResultsCount == 1) {
				result = liveResults.get(0);
				
			} else if (liveResultsCount > 1) {
				// prefer an active element, otherwise the first one
				for (IModelObjectControl currLiveResult : liveResults) {
					// With several matches this picks the last active one, or the first one if
					// none is active.
					if (result == null || currLiveResult.isActive()) {
						result = currLiveResult;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the first object matching the key data from the DB
	 * 
	 * @param keyData - key data to use for seeks
	 * @return - the object found or null
	 */
	private IModelObjectControl getObjectInDao(ModelObjectKey keyData) {
		IModelObjectControl result = null;
		
		List<? extends IModelObjectControl> daoResults = modelDataAccessLayer.getDao(keyData.getGeneralType()).retrieveManyByKeyData(keyData);
		if (daoResults != null && daoResults.size() > 0) {
			for (IModelObjectControl currDaoResult : daoResults) {
				// The first DB row that finalizes to a non-null object wins. A row already cached
				// yields the cached instance.
				result = finalizeRetrievedObject(currDaoResult);
				if (result != null)
					break;
			}
		}
		
		return result;
	}

	public List<? extends IModelObject> getObjects(ModelObjectKey keyData) {
		if (logger.isTraceEnabled())
			logger.trace("getObjects: " + keyData);
		
		assert(keyData.getGeneralType() != null);
		assert(keyData.getId() <= 0);

		List<? extends IModelObject> results = null;
		
		// find the objects in the live cache
		List<IModelObjectControl> liveResults = null;
		// The live pile is searched only while the repository is dirty; otherwise results come
		// only from the DB.
		if (this.isDirty() && keyData.supportsCompareByCode()) {
			liveResults = liveObjects.findObjects(keyData, false);
		}
		
		// find the objects in the db
		List<? extends IModelObjectControl> daoResults = null;
		if (keyData.getStateMatch().matchesState(ModelObjectStateEnum.Clean))
			daoResults = modelDataAccessLayer.getDao(keyData.getGeneralType()).retrieveManyByKeyData(keyData);

		boolean hasLive = (liveResults != null) && (liveResults.size() > 0);
		boolean hasDao = (daoResults != null) && (daoResults.size() > 0);
		
		// Nothing found returns null, not an empty list.
		if (!hasLive && !hasDao) {  // no results anywhere
			results = null;
		} else if (hasLive && !hasDao) { // results only in live cache
			results = liveResults;
			
		} else if (!hasLive && hasDao) { // results only in DB
			results = this.finalizeDaoResults(daoResults);

		} else { // results in both places should take care of possible duplications 
			// The live list is extended in place, and duplicates are detected by id only.
			results = this.combineResultLists(liveResults, daoResults);
		}

		if (logger.isTraceEnabled())
			logger.trace("... getObjects returned: " + results);
		
		return results;
	}

	@Override
	public int countObjects(ModelObjectKey keyData) {
		int result = 0;
		
		if (logger.isTraceEnabled())
			logger.trace("countObjects: " + keyData);
		
		assert(keyData.getGeneralType() != null);

		// While dirty, counting goes through getObjects, which also loads matching DB rows into
		// the pile.
		if (this.isDirty()) {
			logger.warn("Invoked countObjects on a dirty repository, will have to retrieve, key:" + keyData); 
			List<? extends IModelObject> objects = this.getObjects(keyData);
			if (objects != null)
				result = objects.size();
		} else {
			// find the objects in the db
			result = modelDataAccessLayer.getDao(keyData.getGeneralType()).retrieveCountByKeyData(keyData);
		}

		if (logger.isTraceEnabled())
			logger.trace("... countObjects returned: " + result);
		
		return result;
	}

	
	/**
	 * Finalizes objects received from the db:
	 * - Verify not already present in the live pile
	 * - Attempt to add to live pile
	 * - Verify added OK
	 * - Add to results if the finalized object is clean
	 * 
	 * @param daoResults DB result objects to finalize
	 * @return the finalized clean objects
	 */
	private List<? extends IModelObject> finalizeDaoResults(List<? extends IModelObjectControl> daoResults) {
		List<IModelObjectControl> results = new ArrayList<IModelObjectControl>(daoResults.size());
		for (IModelObjectControl currDaoResult : daoResults) {
			// retrieve only clean objects
			if (currDaoResult.isClean()) {
				IModelObjectControl finalizedResult = finalizeRetrievedObject(currDaoResult);
				if (finalizedResult != null && finalizedResult.isClean())
					results.add(finalizedResult);
			}
		}

		return results;
	}
	
	/**
	 * Adds the DB Results to the live results list:
	 * - Skip objects already present in the live results
	 * - Attempt to add to live pile
	 * - Verify added OK
	 * - Add to the live results list
	 * 
	 * @param liveResults
	 * @param daoResults
	 * @return combined results list
	 */
	private List<? extends IModelObject> combineResultLists(List<IModelObjectControl> liveResults, List<? extends IModelObjectControl> daoResults) {
		for (IModelObjectControl currDaoResult : daoResults) {
			// concern only with clean objects
			if (currDaoResult.isClean()) {
				// make sure the object was not previously added to the list
				int currDaoResultId = currDaoResult.getId();
				boolean duplicate = false;
				for (IModelObjectControl liveResult : liveResults) {
					if (liveResult.getId() == currDaoResultId) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					IModelObjectControl finalizedObject = finalizeRetrievedObject(currDaoResult);
					if (finalizedObject != null)
						liveResults.add(finalizedObject);
				}
			}
		}
		
		return liveResults;
	}

	public void resetRepository() {
		// Tables are emptied in reverse enum order, and ids restart at 1 for every type.
		int typesCount = MetamodelObjectTypeEnum.values().length;
		for (int currType = (typesCount-1); currType >= 0; currType--) {
			modelDataAccessLayer.getDao(MetamodelObjectTypeEnum.values()[currType]).deleteAllObjects();
		}
		
		maxIds = new int[typesCount];
		for (int i = 0; i < maxIds.length; i++) {
			maxIds[i] = 1;
		}

		liveObjects.clear(); 
		
		deletedObjects = null;
	}
	
	public void reloadRepository() {
		maxIds = new int[MetamodelObjectTypeEnum.values().length];
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			int maxId = modelDataAccessLayer.getDao(type).getMaxId();
			// Generated ids continue right after the highest stored id for each type.
			maxIds[type.ordinal()] = maxId + 1;
		}

		liveObjects.clear(); 
		
		deletedObjects = null;
	}
	
	public void cleanDanglingObjects() {
		boolean cleanupNeeded = false;
		
		for(MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			List<IModelObjectControl> danglingObjects = (List<IModelObjectControl>) modelDataAccessLayer.getDao(type).retrieveDanglingObjects();
			
			if (danglingObjects != null && !danglingObjects.isEmpty()) {
				if (logger.isTraceEnabled())
					logger.trace("Found dangling objects, deleting " + danglingObjects.size() + " objects");

				cleanupNeeded = true;
				// add all dangling objects to live pile to be cleaned during cleanup process
				for (IModelObjectControl danglingObject : danglingObjects) {
					// Dangling rows are put into the pile and marked deleted, so the following
					// cleanup removes them from the DB.
					IModelObjectControl finalizedObject = finalizeRetrievedObject(danglingObject);
					if (finalizedObject != null)
						finalizedObject.delete();
				}
			}
		}

		if (cleanupNeeded)
			this.cleanup(false);
		
		// Runs whether or not any dangling objects were found.
		liveObjects.postFinalCleanup();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}

	// --------------------------------------------------------------------------------------------------------------
	// implementation of IModelRepositoryCache interface
	// --------------------------------------------------------------------------------------------------------------
	
	public IModelObjectControl findObjectInCache(MetamodelObjectTypeEnum generalType, int id) {
		IModelObjectControl result = liveObjects.findObjectByTypeId(generalType, id);

		return result;
	}

	public boolean addToCache(IModelObjectControl modelObject) {
		assert(modelObject != null);
		assert(!modelObject.isInCache());

		// Repository references are set only when the pile accepted the object.
		boolean result = liveObjects.add(modelObject);
		
		if (result) {
			modelObject.setModelRepository(this);
			modelObject.setMetamodelRepository(metamodelRepository);
			
			if (logger.isTraceEnabled())
				logger.trace("< Cached: " + modelObject);
		}
		
		return result;
	}
		
	/**
	 * Returns the pile's instance for an object's type and id. If the fetched object is already
	 * cached, it is returned as is. If the pile rejects it and holds no object with that type and
	 * id, the result is null.
	 */
	private IModelObjectControl finalizeRetrievedObject(IModelObjectControl fetchedObject) {
		IModelObjectControl result = fetchedObject;

		if (fetchedObject != null && !fetchedObject.isInCache()) {
			// if the object is not added to the pile, we must verify if there's object of this type already existing in the pile 
			boolean added = this.addToCache(fetchedObject);
			if (!added) {
				result = liveObjects.findObjectByTypeId(fetchedObject.getMetamodelObjectType(), fetchedObject.getId());
				
				if (result == null && logger.isErrorEnabled()) {
					// log error, means that an object with the same Id was not added to pile for
					// some other reason
					fetchedObject.setModelRepository(this);
					fetchedObject.setMetamodelRepository(metamodelRepository);

					logger.error("< Fetch error - object already exists: " + fetchedObject);
				}
			}
		}

		return result;
	}

	@Override
	public void reindexRepository() {
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			modelDataAccessLayer.getDao(type).reindex();
		}
	}
}

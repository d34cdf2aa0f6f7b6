package com.lanrira.studio.core.repository.model.db.lucene;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.FullTextSearchKey;
import com.lanrira.studio.core.model.IDistinctModelObject;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.repository.model.db.IModelIndexer;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Model indexer implementation.
 * 
 * 
 */
public class ModelIndexer implements IModelIndexer
{

    private final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Lucene index to operate against.
     */
    private LuceneIndex luceneIndex = null;

    /**
     * Query builder used to build and decompose the search queries.
     */
    private IQueryBuilder queryBuilder = null;

    public void setLuceneIndex(final LuceneIndex luceneIndex)
    {
        // Either setter may be called first. Whichever one completes the pair initializes the
        // query builder with the index.
        this.luceneIndex = luceneIndex;
        if (logger.isTraceEnabled())
            logger.trace("Successfully set luceneIndex: " + luceneIndex.getName());

        if (queryBuilder != null)
            queryBuilder.initialize(luceneIndex);
    }

    public void setQueryBuilder(final IQueryBuilder queryBuilder)
    {
        this.queryBuilder = queryBuilder;
        if (luceneIndex != null)
            queryBuilder.initialize(luceneIndex);
    }

    /**
     * Indexes studio object when created.
     * 
     * @param modelObject the model object
     */
    public void createObject(final IModelObject modelObject)
    {
        // Only IDistinctModelObject instances are indexed; all other objects are ignored.
        if (modelObject instanceof IDistinctModelObject)
            addObject((IDistinctModelObject)modelObject);
    }

    /**
     * Indexes studio object when updated. Has to remove any index data on the updated object to keep the index small.
     * 
     * @param modelObject the model object
     */
    public void updateObject(final IModelObject modelObject)
    {
        if (modelObject instanceof IDistinctModelObject)
        {
            // The removal must come first: both calls use the same key, so removing after adding
            // would delete the new document.
            removeObject((IDistinctModelObject)modelObject); // clean up old stuff
            addObject((IDistinctModelObject)modelObject); // add new stuff
        }
    }

    /**
     * Deletes object from index when deleted.
     * 
     * @param modelObject the model object
     */
    public void deleteObject(final IModelObject modelObject)
    {
        if (modelObject instanceof IDistinctModelObject)
            removeObject((IDistinctModelObject)modelObject);
    }

    /**
     * Deletes object from index. Only resource and component types are indexed.
     * 
     * @param generalType the general object type
     * @param id the object id
     */
    public void deleteObject(final MetamodelObjectTypeEnum generalType, final int id)
    {
        // Only these two types are keyed here; any other type is a no-op, even if a document with
        // that key exists.
        switch (generalType)
        {
        case ResourceType:
        case ComponentType:
            // This key must match buildKey(IDistinctModelObject) exactly, or the delete finds
            // nothing. For example, ordinal 2 with id 57 gives "2_57".
            String key = buildKey(generalType, id);
            luceneIndex.removeData(key);
            break;
        default:
            break;
        }
    }

    /**
     * Adds a studio object to the index.
     * 
     * @param modelObject the studio object to add
     */
    private void addObject(final IDistinctModelObject modelObject)
    {        
        LuceneIndex.DocumentData data = new LuceneIndex.DocumentData();
        data.key = buildKey(modelObject);
        data.id = modelObject.getId();
        data.name = modelObject.getDisplayName();
        // A null display name throws here, before anything reaches the index. Lower-casing uses
        // the default locale.
        data.lowerName = data.name.toLowerCase();
        data.path = modelObject.getDisplayPath();
        data.generalType = modelObject.getMetamodelObjectType().ordinal();
        data.type = modelObject.getType().getId();
        data.weight = modelObject.getType().getWeight();
        luceneIndex.addData(data);
    }

    /**
     * Builds the key used to uniquely identify model objects in the index.
     * 
     * @param modelObject the model object to build key for
     * @return the key
     */
    private String buildKey(final IDistinctModelObject modelObject)
    {
        StringBuilder sb = new StringBuilder();
        // The key uses the enum ordinal, so reordering MetamodelObjectTypeEnum changes the keys
        // and orphans existing documents until a reindex.
        sb.append(modelObject.getMetamodelObjectType().ordinal()).append('_').append(modelObject.getId());
        return sb.toString();
    }

    /**
     * Builds the key used to uniquely identify model objects in the index.
     * 
     * @param generalType the gneral object type to build key for
     * @param id the object id
     * @return the key
     */
    private String buildKey(final MetamodelObjectTypeEnum generalType, final int id)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(generalType.ordinal()).append('_').append(id);
        return sb.toString();
    }

    /**
     * Removes a studio object from the index.
     * 
     * @param modelObject the studio object to remove
     */
    private void removeObject(final IDistinctModelObject modelObject)
    {
        final String key = buildKey(modelObject);
        luceneIndex.removeData(key);
    }

    /**
     * Rebuilds the underlining lucene index.
     */
    public void reindex()
    {
        luceneIndex.reindex();
    }

    /**
     * Searches the lucene index.
     * 
     * @param searchKey the full text search object
     * @return list of studio object IDs, null if search failed or returned no results
     */
    public List<Integer> search(final FullTextSearchKey searchKey)
    {
        List<Integer> results = null;
        // A null container means no search runs and null is returned, the same as no results.
        IQueryBuilder.IQueryContainer queryContainer = queryBuilder.buildQueryContainer(searchKey);
        if (queryContainer != null)
        {
            if (logger.isTraceEnabled())
                logger.trace("Search: " + searchKey);
            results = luceneIndex.search(queryContainer);
        }
        else
        {
            if (logger.isTraceEnabled())
                logger.trace("Search failed to build query container, key: " + searchKey);
        }
        return results;
    }

    /**
     * Kicks off a verification job when trace logging is enabled. Returns immediately.
     * 
     */
    public void verifyIndex()
    {
        // This runs only when trace logging is enabled; otherwise it does nothing.
        if (logger.isTraceEnabled())
            new IndexVerificationJob(luceneIndex, true).schedule();
    }

}

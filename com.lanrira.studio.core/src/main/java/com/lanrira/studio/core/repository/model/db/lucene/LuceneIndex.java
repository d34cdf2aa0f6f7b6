package com.lanrira.studio.core.repository.model.db.lucene;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.model.FullTextSearchKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TopDocCollector;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

/**
 * Thin wrapper in front of a Lucene index.
 * 
 * 
 */
public class LuceneIndex extends SimpleJdbcDaoSupport
{

    // system property name to set verification type, possible values: none, light, full
    private static final String VERIFICATION_PROPERTY = "com.lanrira.studio.core.repository.model.db.lucene.verification";

    /**
     * Name of the default index.
     */
    protected static final String DEFAULT_INDEX_NAME = "default";

    /**
     * Sub-directory in the plugin data directory where the indexes are stored.
     */
    protected static final String INDEX_DIR_PREFIX = "index/";

    /**
     * Maximum field length allowed by the index. For details check {@link IndexWriter#setMaxFieldLength(int)}.
     */
    protected static final int MAX_FIELD_LENGTH = 10000;

    /**
     * Instance of the commons {@link Log} class.                       
     */
    private final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Name of this index, used to create the storage directory name.
     */
    private String name = DEFAULT_INDEX_NAME;

    /**
     * Index storage directory.
     */
    private File directory = null;

    /**
     * The underlining index writer.
     */
    private IndexWriter indexWriter = null;

    /**
     * The underlining index reader.
     */
    private IndexReader indexReader = null;

    /**
     * SQL query used when reindexing after loading.
     */
    private String reindexQuery = null;

    /**
     * Flag indicating whether the writer is dirty and will have to be cleaned before the next search.
     */
    private boolean writerDirty = false;

    /**
     * Weight boost applied to weighted fields.
     */
    private float weightBoost = 10;

    /**
     * Sets the index name. Used when creating the storage directory name.
     * 
     * @param name lucene index name
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * Returns the index name used to create the storage directory name.
     * 
     * @return the index name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the SQL query used when reindexing after loading.
     * 
     * @param reindexQuery the SQL query
     */
    public void setReindexQuery(final String reindexQuery)
    {
        this.reindexQuery = reindexQuery;
    }

    /**
     * Returns index storage directory.
     * 
     * @return directory index storage directory
     */
    protected File getDirectory()
    {
        return directory;
    }

    /**
     * Sets index storage directory.
     * 
     * @param directory index storage directory
     */
    protected void setDirectory(final File directory)
    {
        this.directory = directory;
    }

    /**
     * Returns the underlining index writer. May return null.
     * 
     * @return the underlining index writer
     */
    protected IndexWriter getIndexWriter()
    {
        return indexWriter;
    }

    /**
     * Returns the underlining index reader. May return null.
     * 
     * @return the underlining index reader
     */
    protected synchronized IndexReader getIndexReader()
    {
        // A pending write is committed first and the old reader is discarded, so the reader opened
        // below sees every add and delete made so far.
        if (writerDirty) // clean the writer before (may create ne reader)
            cleanWriter();
        if (indexReader == null)
            initIndexReader();
        return indexReader;
    }

    /**
     * Sets the index writer.     
     * 
     * @param indexWriter the index writer
     */
    protected void setIndexWriter(final IndexWriter indexWriter)
    {
        this.indexWriter = indexWriter;
    }

    /**
     * Returns the SQL query used when reindexing after loading.
     * 
     * @return the SQL query
     */
    protected String getReindexQuery()
    {
        return reindexQuery;
    }

    /**
     * Returns the analyzer used when indexing and searching.
     * 
     * @return the analyzer
     */
    protected Analyzer getAnalyzer()
    {
        Analyzer analyzer;
        // keyword analyzer
        analyzer = new KeywordAnalyzer();
        return analyzer;
    }

    /**
     * Returns the weight boost applied to weighted fields.
     * 
     * @return the weight boost
     */
    public float getWeightBoost()
    {
        return weightBoost;
    }

    /**
     * Sets the weight boost applied to weighted fields.
     * 
     * @param weightBoost the weight boost applied to weighted fields
     */
    public void setWeightBoost(final float weightBoost)
    {
        this.weightBoost = weightBoost;
    }

    /**
     * Final initialization performed after Spring finished setting all the properties, runs through the verify, load
     * sequence.
     */
    public void initialize()
    {
        // If the directory cannot be created the failure is only logged and the index job still
        // runs; full text search is then reported as disabled.
        initDirectory();
        if (directory == null)
            logger.warn("Failed to initialize directory for index " + name + ", full text search disabled");
        startInitializeIndexJob(false);
        // This is a JVM-wide static Lucene setting that lifts the clause limit, so queries that
        // expand to many terms do not throw TooManyClauses.
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
    }

    /**
     * Initializes verification as specified by the {@link #VERIFICATION_PROPERTY} system property.
     */
    private void initializeVerification()
    {
        // Verification starts only after the synchronous index job has returned, so it always sees
        // a loaded index.
        VerificationSetting setting = getVerificationSetting();
        if (logger.isTraceEnabled())
            logger.trace("Verification setting: " + setting);
        setting.initialize(this);
    }

    /**
     * Returns the index verification as specified by the {@link #VERIFICATION_PROPERTY} system property.
     * 
     * @return the verification setting
     */
    private VerificationSetting getVerificationSetting()
    {
        VerificationSetting result = null;
        try
        {
            // The value must match an enum constant exactly and is case sensitive ("none", "light"
            // or "full").
            String verSetting = System.getProperty(VERIFICATION_PROPERTY);
            // When the property is unset, valueOf(null) throws, and an unknown value throws too;
            // both are swallowed and the setting falls back to none.
            result = VerificationSetting.valueOf(verSetting);
        }
        catch (Throwable t)
        {
        }
        if (result == null)
            result = VerificationSetting.none;
        return result;
    }

    /**
     * Starts the job verifying and loading the index. Waits for it to complete. When complete kicks off index verification
     * as defined by {@link #VERIFICATION_PROPERTY}.
     * 
     */
    private void startInitializeIndexJob(final boolean reindex)
    {
        InitializeIndexJob job = new InitializeIndexJob(this, reindex);
        // The job runs on the caller's thread, so initialize() and every corruption handler block
        // until loading or reindexing finishes.
        job.run(new NullProgressMonitor()); // run synchronously on the calling thread!
        initializeVerification();
    }

    /**
     * Retrieves path to data location used by this plugin, creates index sub-directory if needed.
     * 
     */
    private void initDirectory()
    {
        try
        {
            IPath path = LanriraCorePlugin.getDefault().getStateLocation().append(INDEX_DIR_PREFIX).append(name);
            directory = path.toFile();
            FileUtils.forceMkdir(directory);
            if (!directory.isDirectory())
                throw new IOException("Failed to create index directory");
        }
        catch (Throwable t)
        {
            logger.error("Full text search index failed to initialize, failed to create index directory", t);
        }
    }

    /**
     * Closes the index. To be called before plugin shutdown.
     * 
     */
    public void destroy()
    {
        // The reader is closed before the writer. Each field is set to null only when its close
        // succeeds.
        if (indexReader != null)        
            try
            {
                indexReader.close();
                indexReader = null;
            }
            catch (Throwable t)
            {
                logger.info("Failed to close index reader", t);
            }
        if (indexWriter != null)
            try
            {
                indexWriter.close();
                indexWriter = null;
            }
            catch (Throwable t)
            {
                logger.info("Failed to close index writer", t);
            }
    }

    /**
     * Adds data into index.
     * 
     * @param data the document data to add
     */
    protected void addData(final DocumentData data)
    {
        // A missing writer drops the data with only a warning, so nothing is indexed until a
        // writer is set.
        if (indexWriter == null)
        {
            logger.warn("Failed to add data to index, indexer not set");
            return;
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Index <" + name + ">  adding data: " + data.toString());
        }

        // The boost is applied when the document is built, so changing weightBoost affects only
        // documents added afterwards.
        Document doc = data.toDocument(weightBoost);
        addData(doc);
    }

    /**
     * Handles a {@link CorruptIndexException}. Runs the reindex job on the calling thread.
     * 
     * @param e the exception
     */
    private void handleCorruptIndexException(final CorruptIndexException e)
    {
        if (logger.isTraceEnabled())
            logger.trace("Encountered CorruptIndexException, reindexing", e);
        else
            logger.info("Index corruption encountered, rebuilding index");
        startInitializeIndexJob(true);
    }

    /**
     * Handles a {@link IOException}. Runs the reindex job on the calling thread.
     * 
     * @param e the exception
     */
    private void handleIOException(final IOException e)
    {
        if (logger.isTraceEnabled())
            logger.trace("Encountered IOException, reindexing", e);
        else
            logger.info("Index corruption encountered, rebuilding index");
        startInitializeIndexJob(true);
    }

    /**
     * Adds document into the index.
     * 
     * @param doc the document to add
     */
    protected void addData(final Document doc)
    {
        assert indexWriter != null;
        try
        {
            synchronized (this)
            {
                indexWriter.addDocument(doc);
            }
            // Marks the writer dirty so that the next getIndexReader() commits and reopens the
            // reader; without it, searches keep using the stale reader.
            writerDirty = true;
        }
        catch (CorruptIndexException e)
        {
            handleCorruptIndexException(e);
        }
        catch (IOException e)
        {
            handleIOException(e);
        }
        catch (Throwable t)
        {
            logger.info("Add data to index failed: " + t, t);
        }
    }

    /**
     * Removes all data with passed in key.
     * 
     * @param key the key
     */
    protected void removeData(final String key)
    {
        if (indexWriter == null)
        {
            logger.warn("Failed to remove data to index, indexer not set");
            return;
        }
        // KEY is indexed NOT_ANALYZED_NO_NORMS, so this matches only documents whose key equals
        // the string exactly. No match is a no-op.
        Term term = new Term(DocumentData.FIELD_KEY, key);
        try
        {
            synchronized (this)
            {
                // Deletes every document with this key, including duplicates left by repeated
                // adds.
                indexWriter.deleteDocuments(term);
            }
            writerDirty = true;
            if (logger.isTraceEnabled())
                logger.trace("Index <" + name + ">  removed data at key: " + key);
        }
        catch (CorruptIndexException e)
        {
            handleCorruptIndexException(e);
        }
        catch (IOException e)
        {
            handleIOException(e);
        }
        catch (Throwable t)
        {
            logger.info("Remove data from index failed: " + t, t);
        }
    }

    /**
     * Rebuilds the index.
     * 
     */
    protected void reindex()
    {
        startInitializeIndexJob(true);
    }

    /**
     * Commits the index writer and defines the index reader to be null so that it can be re-initialized the next time it
     * is requested.
     * 
     */
    private void cleanWriter()
    {
        // writerDirty is cleared only when commit returns. After a failed commit the flag stays
        // set, so the next getIndexReader() tries to commit again.
        try
        {
            if (indexWriter != null)
                indexWriter.commit();
            writerDirty = false;
        }
        catch (CorruptIndexException e)
        {
            handleCorruptIndexException(e);
        }
        catch (IOException e)
        {
            handleIOException(e);
        }
        catch (Throwable t)
        {
            logger.info("Index writing commit failed: " + t, t);
        }

        // The reader is dropped even if the commit failed, so the next request opens a fresh one
        // from the writer.
        if (indexReader != null)
        {
            try
            {
                indexReader.close();
            }
            catch (Throwable t)
            {
                if (logger.isTraceEnabled())           
                    logger.trace("Reaer close failed, ignoring", t);
            }
            indexReader = null; // re-init when needed
        }
    }

    /**
     * Initializes the index reader, needed when the index or writer becomes invalid.
     * 
     */
    private void initIndexReader()
    {
        if (indexWriter == null)
        {
            logger.warn("Cannot get index reader, no writer set");
            return;
        }

        try
        {
            // The reader comes from the writer itself, so it reflects what the writer has
            // committed. On any failure indexReader stays null and searches return null.
            indexReader = indexWriter.getReader();
        }
        catch (CorruptIndexException e)
        {
            handleCorruptIndexException(e);
        }
        catch (IOException e)
        {
            handleIOException(e);
        }
        catch (Throwable t)
        {
            logger.error("Full text search index failed to initialize index reader", t);
        }
    }

    /**
     * Searches the index with the passed in query container.
     * 
     * @param queryContainer the query container
     * @return list of studio object IDs, null if search failed or returned no results
     */
    public List<Integer> search(final IQueryBuilder.IQueryContainer queryContainer)
    {
        List<Integer> result = null;
        // The returned value is ignored; this call exists only to commit pending writes and reopen
        // the reader, which is then read from the field below.
        synchronized (this)
        {
            getIndexReader(); // check if needs to be re-initialized        
            if (indexReader != null)
            {
                // Searches that share one reader run one at a time.
                result = doSearch(queryContainer);
            }
        }
        return result;
    }

    /**
     * Searches thehighest scoring documents, matching specified query result, up to the desired number of results as appear in the passed in query container.
     * Queries are executed in iterations while less then the desired number of results are found.  
     * Search results are then weight sorted and returned. Null returned if no results or search fails. Note that this is the workhorse method and needs to be
     * thread safe and should be executed inside a locked section -- assuming no changes to the index.
     * 
     * @param queryContainer the query to search with
     * @return list of studio object IDs, null if search failed or returned no results
     */
    private List<Integer> doSearch(final IQueryBuilder.IQueryContainer queryContainer)
    {
        assert indexReader != null;
        List<Integer> result = null;
        Searcher searcher = null;
        try
        {
            try
            {
                searcher = new IndexSearcher(indexReader);
                // collect results
                int maxResults = queryContainer.getFullTextSearchKey().getMaxResults();
                // The second argument is the square of the boost: with the default boost of 10 it
                // is 100.
                IterativeTopDocCollector collector = new IterativeTopDocCollector(maxResults, weightBoost * weightBoost);
                // do searches, advancing iterations as needed
                while (true)
                {
                    if (queryContainer.advanceToNextIteration())
                    { // more iterations
                        Query currentQuery = queryContainer.getCurrentQuery();
                        // A null query skips the iteration without advancing the collector, so the
                        // next query adds to the same collector iteration.
                        if (currentQuery == null)
                            continue; // skip this iteration
                        int hitsBefore = collector.getTotalHits();
                        if (logger.isTraceEnabled())
                            logger.trace("Searching, starting iteration: " + queryContainer.getCurrentIterationDescription() + ", query: "
                                    + currentQuery + ", hits so far: " + hitsBefore);
                        collector.setIterationDescription(queryContainer.getCurrentIterationDescription());
                        searcher.search(currentQuery, collector);
                        int hitsAfter = collector.getTotalHits();
                        if (logger.isTraceEnabled())
                            logger.trace("Searching, finished iteration: " + queryContainer.getCurrentIterationDescription() + ", query: "
                                    + currentQuery + ", iteration hits: " + (hitsAfter - hitsBefore));
                        // Hits accumulate across iterations. Searching stops at the first
                        // iteration whose running total reaches maxResults; for example, with
                        // maxResults 50, iterations yielding 30 and then 25 hits stop after the
                        // second.
                        if (hitsAfter < maxResults)
                            collector.advanceToNextIteration(); // need to advance to next iteration
                        else
                            break; // reached desired result count, stop on this iteration
                    }
                    else
                        break; // no more iterations
                }

                int finalHits = collector.getTotalHits();
                if (finalHits > 0)
                {
                    result = processCollectorHits(queryContainer.getFullTextSearchKey(), collector, searcher);
                    if (logger.isTraceEnabled())
                        logger.trace("Index search complete, returned: " + finalHits);
                }
                else
                {
                    if (logger.isTraceEnabled())
                        logger.trace("Index search complete, returned no results");
                }
            }
            catch (Throwable t)
            {
                // Every failure, including bad stored fields in processCollectorHits, ends with a
                // null result rather than an exception.
                logger.error("Full text search failed: " + t, t); // record it, but otherwise swalow up
            }
        }
        finally
        {
            if (searcher != null)
                try
                {
                    // The searcher was built from an existing reader, so closing it leaves
                    // indexReader open for later searches.
                    searcher.close();
                }
                catch (Throwable t)
                {
                    if (logger.isTraceEnabled())
                        logger.trace("Failed to close searcher", t);
                }
        }
        return result;
    }

    /**
     * Loads the collected hits, sorts them by score + weight and returns their studio object IDs.
     * 
     * @param searchKey the full text search key
     * @param collector the collector holding the hits
     * @param searcher the searcher used to load the documents
     * @return list of studio object IDs
     */
    private List<Integer> processCollectorHits(final FullTextSearchKey searchKey, final TopDocCollector collector,
            final Searcher searcher) throws CorruptIndexException, IOException
    {
        List<Integer> result = null;
        ScoreDoc[] hits = collector.topDocs().scoreDocs;
        result = new ArrayList<Integer>(hits.length);
        List<WeightDoc> beforeSort = new ArrayList<WeightDoc>(hits.length);
        if (logger.isTraceEnabled())
            logger.trace("processCollectorHits starting, results before sort: ");
        for (ScoreDoc scoreDoc : hits)
        {
            Document doc = searcher.doc(scoreDoc.doc);
            if (logger.isTraceEnabled())
                logger.trace(" Doc id: " + scoreDoc.doc + ", score: " + scoreDoc.score + ", doc: " + doc);
            float weight = Float.valueOf(doc.get(DocumentData.FIELD_WEIGHT));
            beforeSort.add(new WeightDoc(doc, scoreDoc.score, weight));
        }
        // Sorts by score + weight, highest first. For example, score 0.5 with weight 2 (2.5) ranks
        // above score 1.2 with weight 1 (2.2).
        Collections.sort(beforeSort);
        if (logger.isTraceEnabled())
            logger.trace("processCollectorHits starting, results after sort: ");
        for (Iterator<WeightDoc> iterator = beforeSort.iterator(); iterator.hasNext();)
        {
            WeightDoc weightDoc = iterator.next();
            String idString = weightDoc.doc.get(DocumentData.FIELD_ID);
            if (logger.isTraceEnabled())
                logger.trace(" Result object id: " + idString + ", score: " + weightDoc.score + ", weight: " + weightDoc.weight);
            result.add(new Integer(idString));
            // This check runs only with assertions enabled. Every hit must belong to the general
            // type requested by the search key.
            assert Integer.valueOf(weightDoc.doc.get(DocumentData.FIELD_GEN_TYPE)).intValue() == searchKey.getGeneralType().ordinal();
        }
        return result;
    }

    /**
     * A {@link VerificationSetting} member used by {@link #initializeVerification()} when deciding which type of
     * verification to run after initialization.
     * 
     */
    private enum VerificationSetting
    {
        /**
         * Runs no verification.
         */
        none
        {
            @Override
            protected void initialize(final LuceneIndex luceneIndex)
            {
                // nothing, no verification
            }
        },
        /**
         * Runs the light version of {@link IndexVerificationThread}.
         */
        light
        {
            @Override
            protected void initialize(final LuceneIndex luceneIndex)
            {
                new IndexVerificationThread(luceneIndex, false).start();
            }
        },
        /**
         * Runs the full version of {@link IndexVerificationThread}.
         */
        full
        {
            @Override
            protected void initialize(final LuceneIndex luceneIndex)
            {
                new IndexVerificationThread(luceneIndex, true).start();
            }
        };

        protected abstract void initialize(final LuceneIndex luceneIndex);
    }

    /**
     * Wraps around a {@link Document} and it's normalized score/weight.
     * 
     */
    private static class WeightDoc implements Comparable<WeightDoc>
    {

        /**
         * The document.
         */
        private final Document doc;

        /**
         * Normalized document weight as retrieved from the document itself.
         */
        private final float weight;

        /**
         * Document score as reported by {@link ScoreDoc}.
         */
        private final float score;

        /**
         * weight + score.
         */
        private final float value;

        private WeightDoc(final Document doc, final float score, final float weight)
        {
            this.doc = doc;
            this.score = score;
            this.weight = weight;
            value = score + weight;
        }

        @Override
        public int compareTo(final WeightDoc o)
        {
            // Descending order: a larger value sorts first. Equal values return 0, and
            // Collections.sort is stable, so ties keep the collector's order.
            return (value == o.value ? 0 : (value > o.value ? -1 : 1));
        }

    }

    /**
     * An instance of this classes is used to pass document data to be inserted into the index.
     * 
     */
    protected static class DocumentData
    {

        /**
         * Global unique key combining with the type and ID: typeId_id.
         */
        String key = null;

        /**
         * Studio object ID.
         */
        int id = 0;

        /**
         * Studio object name.
         */
        String name = null;

        /**
         * Studio object name in lower case
         */
        String lowerName = null;

        /**
         * Studio object path.
         */
        String path = null;

        /**
         * General studio object type.
         */
        int generalType = 0;

        /**
         * Sub-type for the specific general type.
         */
        int type = 0;

        /**
         * Weight used to boost name matches when showing search results.
         */
        float weight = 0;

        /**
         * These names are stored in the on-disk index. Renaming one makes existing documents
         * unreachable by queries and deletes until a reindex.
         */
        protected static final String FIELD_KEY = "KEY";

        protected static final String FIELD_ID = "ID";

        protected static final String FIELD_NAME = "NAME";

        protected static final String FIELD_LOWER_NAME = "LOWER_NAME";

        protected static final String FIELD_PATH = "PATH";

        protected static final String FIELD_GEN_TYPE = "GEN_TYPE";

        protected static final String FIELD_TYPE = "TYPE";

        protected static final String FIELD_WEIGHT = "WEIGHT";

        private Document toDocument(final float weightBoost)
        {
            Document result = new Document();
            // The Lucene Field constructor rejects a null value, so a null key, name, lowerName or
            // path makes addData log a failure and skip the document.
            Field keyField = new Field(DocumentData.FIELD_KEY, key, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);                
            result.add(keyField);

            Field nameField = new Field(DocumentData.FIELD_NAME, name, Field.Store.YES, Field.Index.NOT_ANALYZED);
            // For example, a type weight of 0.5 with the default boost of 10 gives a field boost
            // of 5.
            nameField.setBoost(weight * weightBoost); // by giving a small weight boost to these name matches
            // they get included in the search result, which may not be the case when one searches by type only, since
            // then
            // the GEN_TYPE field will score the same as the weight field and there will be too many results
            result.add(nameField);

            Field lowerNameField = new Field(DocumentData.FIELD_LOWER_NAME, lowerName, Field.Store.YES, Field.Index.NOT_ANALYZED);
            lowerNameField.setBoost(weight * weightBoost);
            result.add(lowerNameField);

            result.add(new Field(DocumentData.FIELD_GEN_TYPE, String.valueOf(generalType), Field.Store.YES,
                    Field.Index.NOT_ANALYZED_NO_NORMS));

            result.add(new Field(DocumentData.FIELD_ID, String.valueOf(id), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));

            result.add(new Field(DocumentData.FIELD_PATH, path, Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));

            result.add(new Field(DocumentData.FIELD_TYPE, String.valueOf(type), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));

            // The weight is stored unboosted. processCollectorHits adds it to the score when
            // ranking.
            result.add(new Field(DocumentData.FIELD_WEIGHT, String.valueOf(weight), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));

            return result;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[DocumentData key: ").append(key).append(", name: ").append(name).append(", weight: ").append(weight).append(']');
            return sb.toString();
        }
    }
}

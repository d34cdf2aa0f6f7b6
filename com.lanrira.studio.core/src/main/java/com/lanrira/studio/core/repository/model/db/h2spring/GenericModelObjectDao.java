/*
 * Base data-access layer for model objects kept in an H2 table whose rows carry at least ID and
 * OBJECT columns, read through Spring JDBC templates and turned into objects by extractors built
 * from the configured ModelObjectRowMapper. Every list-returning lookup passes through
 * checkMultipleResults, which turns null into a shared empty list and, when assertions are
 * enabled, checks object state, duplicate ids and key matches. Writes hand the row SQL to the
 * subclass's createUpdateObject, then flag the object clean and stored and mirror it into the
 * optional IModelIndexer, which also answers full-text keys with id lists. Deleting everything
 * truncates the table around its referencing foreign keys and reindexes afterwards. setRowMapper
 * must run before any retrieval.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.FullTextSearchKey;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.LocatableObjectKey;
import com.lanrira.studio.core.model.ModelObjectKey;
import com.lanrira.studio.core.repository.db.h2spring.AbstractObjectDao;
import com.lanrira.studio.core.repository.model.db.AbstractQueryKey;
import com.lanrira.studio.core.repository.model.db.IModelIndexer;
import com.lanrira.studio.core.repository.model.db.IModelObjectDao;
import com.lanrira.studio.core.repository.model.db.IModelObjectDaoInit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Subclasses supply the table name through the inherited getTableName() and the row write through
 * createUpdateObject; everything else here builds on those two.
 */
public abstract class GenericModelObjectDao extends AbstractObjectDao implements IModelObjectDao,
        IModelObjectDaoInit
{

    /**
     * Reads a single integer from a query result, as used for count queries with a custom
     * statement setter.
     */
    protected static class IntegerExtractor implements ResultSetExtractor<Integer>
    {
        @Override
        public Integer extractData(ResultSet rs) throws SQLException, DataAccessException
        {
            // Stays 0 when the query returns no rows, so an empty result reads as a count of zero.
            int result = 0;
            if (rs.next())
            {
                result = rs.getInt(1);
            }
            return result;
        }
    }

    /**
     * Shared empty list returned for every null or empty result, so one instance is handed to all
     * callers of every DAO.
     */
    private static final ArrayList<IModelObjectControl> EMPTY_RESULTS = new ArrayList<IModelObjectControl>(0);

    private String typeField = null;

    /**
     * Type passed to the indexer when an object is removed by id alone in deleteById.
     */
    private MetamodelObjectTypeEnum generalType = null;

    /**
     * Extractor built once in setRowMapper and reused for every lookup that needs no key
     * validation.
     */
    private ResultSetExtractor<List<IModelObjectControl>> cleanResultSetExtractor = null;

    /**
     * Also consulted for the repository cache's dirty flag when choosing an extractor.
     */
    private ModelObjectRowMapper rowMapper = null;

    /**
     * Optional; when null, indexing steps are skipped and full-text search returns null.
     */
    private IModelIndexer indexer = null;

    /**
     * The table name is appended directly, so this must keep its trailing space.
     */
    private static final String MAX_ID_SQL = "SELECT MAX(ID) FROM ";

    private static final String GET_BY_ID_SQL = "SELECT ID, OBJECT FROM %s WHERE ID = ?";

    private static final String GET_BY_SRC_RSRC_ID_SQL = "SELECT ID, OBJECT FROM %s WHERE SRC_RESOURCE_ID = ?";

    /**
     * The location is bound twice, so a row matches when its source span contains that position:
     * with start 10 and end 20, position 15 matches and 25 does not.
     */
    private static final String GET_BY_SRC_LOCATION_SQL = "SELECT ID, OBJECT FROM %s "
            + "WHERE SRC_RESOURCE_ID = ? AND SRC_START_POS <= ? AND SRC_END_POS >= ?";

    private static final String DEL_BY_ID_SQL = "DELETE FROM %s WHERE ID = ?";

    /**
     * The second placeholder is filled with one "?" per id from composeCommaSeparatedParamsString.
     */
    private static final String GET_BY_IDS_SQL = "SELECT ID, OBJECT FROM %s WHERE ID IN (%s)";

    /**
     * Relies on H2's TABLE function to build an inline table from two array parameters (ids and
     * their positions), joins it to the model table and sorts by position, so rows come back in
     * the order the ids were given.
     */
    private static final String GET_BY_IDS_ORDER_SQL = "SELECT T.ID ID, T.OBJECT OBJECT FROM "
            + "TABLE(ID INT=?, O INT=?) IDS INNER JOIN %S T ON IDS.ID=T.ID ORDER BY IDS.O";

    /**
     * Lists the names of foreign keys whose referenced (primary key) table is this DAO's table;
     * these block truncation.
     */
    private static final String GET_CONSTRAINTS_NAMES_SQL = "SELECT FK_NAME FROM "
            + "INFORMATION_SCHEMA.CROSS_REFERENCES WHERE PKTABLE_NAME='%s'";

    /**
     * Fetches the defining SQL of the same foreign keys so they can be recreated after truncation.
     */
    private static final String GET_CONSTRAINTS_SQLS_SQL = "SELECT SQL FROM INFORMATION_SCHEMA.CONSTRAINTS "
            + "WHERE CONSTRAINT_NAME IN (SELECT FK_NAME  FROM INFORMATION_SCHEMA.CROSS_REFERENCES WHERE "
            + "PKTABLE_NAME='%s')";

    private static final String DROP_CONSTRAINTS_SQL = "ALTER TABLE %s DROP CONSTRAINT %s";

    private static final String TRUNCATE_TABLE_SQL = "TRUNCATE TABLE %s";


    public MetamodelObjectTypeEnum getGeneralType()
    {
        return generalType;
    }

    public void setGeneralType(MetamodelObjectTypeEnum generalType)
    {
        this.generalType = generalType;
    }

    public String getTypeField()
    {
        return typeField;
    }

    public void setTypeField(String typeField)
    {
        this.typeField = typeField;
    }

    /**
     * Both the mapper and the clean extractor are set together here, and the keyed extractor path
     * reads the mapper's cache, so lookups depend on this call having happened first.
     */
    public void setRowMapper(ModelObjectRowMapper rowMapper)
    {
        assert rowMapper != null;
        this.rowMapper = rowMapper;
        this.cleanResultSetExtractor = new ModelObjectsResultSetExtractor(rowMapper);
    }

    protected ResultSetExtractor<List<IModelObjectControl>> getResultSetExtractor()
    {
        return cleanResultSetExtractor;
    }

    /**
     * Return an ResultSet extractor that set a returned object to be clean/dirty according to
     * state and allows matching of key data (for validation only)
     *
     * @param keyData
     *  lookup data to validate against, null = no validation required.
     */
    protected ResultSetExtractor<List<IModelObjectControl>> getResultSetExtractor(ModelObjectKey keyData)
    {
        // Chooses between the shared clean extractor and a fresh key-validating one, depending on
        // key presence and cache state.
        ResultSetExtractor<List<IModelObjectControl>> result = null;

        // A new extractor carrying the key is built only when there is a key and the repository
        // cache is dirty; otherwise the shared clean extractor is reused, so key matching in the
        // extractor happens only in the dirty case.
        if ((keyData != null) && rowMapper.getRepositoryCache().isDirty())
        {
            result = new ModelObjectsResultSetExtractor(rowMapper, keyData);
        }
        else
        {
            result = cleanResultSetExtractor;
        }

        return result;
    }

    public void setIndexer(IModelIndexer indexer)
    {
        this.indexer = indexer;
    }

    protected IModelIndexer getIndexer()
    {
        return indexer;
    }

    @Override
    public int getMaxId()
    {
        // Builds "SELECT MAX(ID) FROM <table>" and reads the single value as an int.
        return getSimpleJdbcTemplate().queryForInt(new StringBuilder(MAX_ID_SQL).append(getTableName()).toString());
    }

    @Override
    public IModelObjectControl retrieveById(int id)
    {
        // Any failure below is caught and logged, so callers see null both for a missing row and
        // for a failed query.
        IModelObjectControl result = null;
        String sql = String.format(GET_BY_ID_SQL, getTableName());
        try
        {
            List<IModelObjectControl> results =
                    getJdbcTemplate().query(sql, getResultSetExtractor(), id);

            if (results != null)
            {
                // More than one row for a single id is logged as a warning and the first row is
                // still returned after the list checks.
                switch (results.size())
                {
                case 0:
                    break;
                case 1:
                    result = results.get(0);
                    break;
                default:
                    logger.warn(new StringBuilder("Found more than one object for id: ").append(id)
                            .append(", results: ").append(results).toString());
                    // return first object anyway?
                    result = (IModelObjectControl) checkMultipleResults(results, null).get(0);
                }
            }
        }
        catch (Throwable t)
        {
            // The stack trace is only attached when trace logging is enabled; otherwise only the
            // error text is logged.
            if (logger.isTraceEnabled())
            {
                logger.warn(new StringBuilder("Failed to retrieveById, id: ").append(id)
                        .append(", error: ").append(t.toString()).toString(), t);
            }
            else
            {
                logger.warn(new StringBuilder("Failed to retrieveById, id: ").append(id)
                        .append(", error: ").append(t.toString()).toString());
            }
        }

        // Inactive objects are hidden from callers by turning them into null; active ones are only
        // state-checked when assertions are enabled.
        if (result != null)
        {
            assert result.getId() == id;
            if (result.isActive())
            {
                assert validateModelObject(result);
            }
            else
            {
                // Do not return inactive objects
                result = null;
            }
        }

        return result;
    }

    @Override
    public List<? extends IModelObjectControl> retrieveByIds(List<Integer> ids)
    {
        // Empty input skips the database and yields the shared empty list; the id list itself must
        // not be null.
        if (ids.isEmpty())
        {
            return checkMultipleResults(null, null);
        }
        // For three ids the statement becomes "... WHERE ID IN (?,?,?)"; rows come back in
        // database order, not in the order of ids.
        String sql = String.format(GET_BY_IDS_SQL, getTableName(), composeCommaSeparatedParamsString(ids.size()));
        List<IModelObjectControl> results =
            getJdbcTemplate().query(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    // JDBC parameter indexes start at 1, and each id fills the next placeholder in
                    // list order.
                    int arg = 1;
                    for (int id : ids) {
                        ps.setInt(arg++, id);
                    }
                }
        }, getResultSetExtractor());

        return checkMultipleResults(results, null);
    }

    @Override
    public List<? extends IModelObjectControl> retrieveByIdsKeepOrder(List<Integer> ids)
    {
        // Issues one retrieveById per id so the result follows the input order; missing or
        // inactive ids are skipped with a warning, so the result can be shorter than the input.
        List<IModelObjectControl> result = null;
        if ((ids != null) && !ids.isEmpty())
        {
            result = new ArrayList<IModelObjectControl>(ids.size());
            for (Integer id : ids)
            {
                IModelObjectControl currentObject = retrieveById(id);
                if (currentObject != null)
                {
                    result.add(currentObject);
                }
                else
                {
                    logger.warn(new StringBuilder("Failed to find object for search results, id: ").append(id)
                            .toString());
                }
            }
        }

        // A null or empty id list leaves result null, which becomes the shared empty list.
        return checkMultipleResults(result, null);
    }

    /**
     * USing H2 specific table construction!
     */
    protected List<? extends IModelObjectControl> retrieveByIdsKeepOrder2(List<Integer> ids)
    {
        String sql = String.format(GET_BY_IDS_ORDER_SQL, getTableName());

        // Pairs each id with its position: ids [7, 3, 9] give indexes [0, 1, 2], so the join
        // sorted by position returns 7, 3, 9.
        Integer[] idsArray = new Integer[ids.size()];
        Integer[] indexes = new Integer[ids.size()];
        int i = 0;
        for (Integer id : ids)
        {
            idsArray[i] = id;
            indexes[i] = i;
            i++;
        }

        List<IModelObjectControl> results =
                getJdbcTemplate().query(sql, new Object[] { idsArray, indexes },
                    getResultSetExtractor());

        return checkMultipleResults(results, null);
    }

    /**
     * Produces n placeholders joined by commas, such as "?,?,?" for 3; with 0 the capacity 3*0-2
     * is negative and the StringBuilder constructor throws, so callers must pass at least one.
     */
    private String composeCommaSeparatedParamsString(int paramCount)
    {
        StringBuilder result = new StringBuilder(paramCount * 3 - 2);
        for (int i = 0; i < (paramCount - 1); i++)
        {
            result.append("?,");
        }
        result.append("?");
        return result.toString();
    }

    @Override
    public void deleteById(int id)
    {
        String sql = String.format(DEL_BY_ID_SQL, getTableName());
        // The row is removed before the index entry, and the index is updated by type and id only,
        // without needing the object.
        getSimpleJdbcTemplate().update(sql, id);

        if (indexer != null)
        {
            indexer.deleteObject(generalType, id);
        }
    }

    @Override
    public void delete(IModelObjectControl modelObject)
    {
        // Logging is guarded so the message string is only built when trace logging is on.
        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("> Deleting: ").append(modelObject)
                    .toString());
        }

        // After the row delete the object is marked as not stored, then removed from the index by
        // object as well.
        deleteById(modelObject.getId());
        modelObject.setInDb(false);

        if (indexer != null)
        {
            indexer.deleteObject(modelObject);
        }
    }

    @Override
    public void deleteAllObjects()
    {
        // Stays false if truncation throws, which sends control to the superclass's regular
        // delete.
        boolean deleted = false;

        try
        {
            deleted = deleteAllObjectsUsingTruncate();
        }
        catch (Throwable t)
        {
            logger.info(new StringBuilder("Failed to delete data by truncation,"
                    + " will try with regular delete, (").append(t).append(")").toString());
        }

        if (!deleted)
        {
            super.deleteAllObjects();
        }

        // Runs after either deletion path so the index is rebuilt against the emptied table.
        reindex();
    }

    protected List<? extends IModelObjectControl> retrieveByLocatableObjectKey(LocatableObjectKey keyData)
    {
        // Keys with a source location look up rows whose span contains that position; otherwise
        // every row of the source resource is returned.
        return keyData.hasSourceLocation() ? retrieveBySourceLocation(keyData.getSourceResourceId(),
                keyData.getSourceLocation(), keyData) : retrieveBySourceResourceId(keyData.getSourceResourceId(), keyData);
    }

    protected List<? extends IModelObjectControl> retrieveBySourceResourceId(int sourceResourceId,
            LocatableObjectKey keyData)
    {
        String sql = String.format(GET_BY_SRC_RSRC_ID_SQL, getTableName());
        List<IModelObjectControl> results =
                getJdbcTemplate().query(sql, getResultSetExtractor(keyData), sourceResourceId);
        return checkMultipleResults(results, null);
    }

    protected List<? extends IModelObjectControl> retrieveBySourceLocation(int sourceResourceId,
            int sourceLocation, LocatableObjectKey keyData)
    {
        String sql = String.format(GET_BY_SRC_LOCATION_SQL, getTableName());
        List<IModelObjectControl> results =
                getJdbcTemplate().query(sql, getResultSetExtractor(keyData), sourceResourceId,
                        sourceLocation, sourceLocation);
        return checkMultipleResults(results, null);
    }

    /**
     * Check for duplicates or other problems
     */
    protected List<? extends IModelObjectControl> checkMultipleResults(List<? extends IModelObjectControl> currentResults,
            ModelObjectKey keyData)
    {
        // With assertions disabled this method only swaps null for the shared empty list; the
        // checks below run inside assert statements.
        List<? extends IModelObjectControl> result = null;

        if (currentResults == null)
        {
            result = EMPTY_RESULTS;
        }
        else
        {
            // Quick validations (current-state only)
            assert validateModelObjects(currentResults);

            // Check the whole result set for duplicate ids
            assert checkDuplicateResults(currentResults);

            // Key validation runs only when a key is supplied, so callers passing null skip it.
            assert validateResultsByKey(currentResults, keyData);

            result = currentResults;
        }

        return result;
    }

    private boolean validateModelObjects(List<? extends IModelObjectControl> currentResults)
    {
        boolean result = true;
        for (IModelObjectControl currentObject : currentResults)
        {
            // The check is called before the && so every object is validated and logged even after
            // an earlier one has failed.
            result = validateModelObject(currentObject) && result;
        }
        return result;
    }

    /**
     * Each failed condition is logged separately, so one object can produce up to three errors
     * before false is returned.
     */
    private boolean validateModelObject(IModelObjectControl currentObject)
    {
        boolean result = true;

        if (!currentObject.isActive())
        {
            result = false;
            logger.error(new StringBuilder("Returned an inactive object: ")
                    .append(currentObject)
                    .toString());
        }

        if (!currentObject.isInCache())
        {
            result = false;
            logger.error(new StringBuilder("Returned an object not in cache: ")
                    .append(currentObject)
                    .toString());
        }

        if (!currentObject.isInDb())
        {
            result = false;
            logger.error(new StringBuilder("Returned an object not in db: ")
                    .append(currentObject)
                    .toString());
        }
        return result;

    }

    private boolean validateResultsByKey(List<? extends IModelObjectControl> results,
            ModelObjectKey keyData)
    {
        boolean result = true;;
        // Only keys that support comparison by code are checked; for any other key the results
        // pass.
        if ((keyData != null) && keyData.supportsCompareByCode())
        {
            for (IModelObjectControl resultObject : results)
            {
                if (!resultObject.matchesKeyData(keyData))
                {
                    result = false;
                    logger.error(new StringBuilder("Result object does not match key data: ")
                            .append(keyData).append(", Object: ").append(resultObject)
                            .toString());
                }
            }
        }
        return result;
    }

    /**
     * Compares each object against those already accepted, keeping only the first occurrence of
     * each id, so the work grows with the square of the list size.
     */
    private boolean checkDuplicateResults(List<? extends IModelObjectControl> results)
    {
        boolean result = true;
        List<IModelObject> objectsChecked = new ArrayList<IModelObject>(results.size());
        int currentId;
        boolean passed;
        for (IModelObject currentObject : results)
        {
            currentId = currentObject.getId();
            passed = true;
            for (IModelObject checkedObject : objectsChecked)
            {
                if (checkedObject.getId() == currentId)
                {
                    passed = false;
                    result = false;

                    // Distinguishes one instance listed twice from two different instances sharing
                    // an id: [A(1), A(1)] logs the first message, [A(1), C(1)] the second.
                    if (checkedObject == currentObject)
                    {
                        logger.error(new StringBuilder("*** Same object appears "
                                + "twice in list: ").append(currentObject.getId()).toString());
                    }
                    else
                    {
                        logger.error(new StringBuilder("*** Two objects with same id appears "
                                + "twice in list: ").append(currentObject.getId()).toString());
                    }
                }
            }

            if (passed)
            {
                objectsChecked.add(currentObject);
            }
        }
        return result;
    }

    @Override
    public void createObject(IModelObjectControl modelObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("> Creating: ").append(modelObject)
                    .append("...").toString());
        }

        // Only active objects may be written; the check runs only with assertions enabled.
        assert modelObject.getState().isActive();

        // The value returned by createUpdateObject is handed to validateOneRowUpdate with the
        // operation name for its check.
        validateOneRowUpdate(modelObject, "createObject",
                createUpdateObject(modelObject, true));

        // State flags and the index change only after the database write returns, so an exception
        // there leaves the object dirty and unindexed.
        modelObject.markClean();
        modelObject.setInDb(true);

        if (indexer != null)
        {
            indexer.createObject(modelObject);
        }
    }

    @Override
    public void updateObject(IModelObjectControl modelObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("> Updating: ").append(modelObject)
                    .append("...").toString());
        }

        assert modelObject.getState().isActive();

        // Same sequence as createObject with create=false, so subclasses choose insert or update
        // on that flag.
        validateOneRowUpdate(modelObject, "updateObject",
                createUpdateObject(modelObject, false));

        modelObject.markClean();
        modelObject.setInDb(true);

        if (indexer != null)
        {
            indexer.updateObject(modelObject);
        }
    }

    /**
     * Create or update
     */
    protected abstract int createUpdateObject(IModelObjectControl modelObject,
            boolean create);

    @Override
    public List<? extends IModelObjectControl> retrieveDanglingObjects()
    {
        // Returns null rather than a list.
        return null;
    }

    @Override
    public List<? extends IModelObjectControl> retrieveManyByKeyData(ModelObjectKey keyData)
    {
        List<? extends IModelObjectControl> results = null;
        // A positive id means a single-object lookup, which this method refuses; key types are
        // then tried in the order below and the first matching type wins.
        if (keyData.getId() > 0)
        {
            throw new UnsupportedOperationException("Use retrieveById instead");
        }
        else if (keyData instanceof FullTextSearchKey)
        {
            results = retrieveByFullTextSearchKey((FullTextSearchKey) keyData);
        }
        else if (keyData instanceof LocatableObjectKey)
        {
            results = retrieveByLocatableObjectKey((LocatableObjectKey) keyData);
        }
        else if (keyData instanceof AbstractQueryKey)
        {
            results = retrieveByQueryKey((AbstractQueryKey) keyData);
        }

        // Stays null for key types not handled above.
        return results;
    }

    @Override
    public Integer retrieveCountByKeyData(ModelObjectKey keyData)
    {
        // Only query keys can be counted; every other key yields null.
        Integer result = null;
        if (keyData instanceof AbstractQueryKey)
        {
            result = retrieveCountByQueryKey((AbstractQueryKey) keyData);
        }

        return result;
    }

    private List<? extends IModelObjectControl> retrieveByFullTextSearchKey(FullTextSearchKey keyData)
    {
        List<? extends IModelObjectControl> results = null;
        // Without an indexer the method returns null rather than an empty list.
        if (indexer == null)
        {
            logger.warn("Cannot perform full text search, no indexer");
        }
        else
        {
            long startSearch = System.currentTimeMillis();
            // The indexer supplies matching ids in its own order, and the rows are then loaded one
            // by one so that order is kept.
            List<Integer> resultIds = indexer.search(keyData);
            long searchTime = System.currentTimeMillis() - startSearch;

            long startQuery = System.currentTimeMillis();
            // Index search results keep the order returned by the indexer
            if ((resultIds != null) && !resultIds.isEmpty())
            {
                results = retrieveByIdsKeepOrder(resultIds);

                // A shorter result means some indexed ids have no active row; this is only logged
                // at trace level.
                if (results.size() != resultIds.size())
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("retrieveByFullTextSearchKey Failed to find db object for index");
                    }
                }
            }

            // Here the key is passed, so key validation also runs; a null result from an empty
            // search becomes the shared empty list.
            results = checkMultipleResults(results, keyData);

            if (logger.isDebugEnabled())
            {
                // searchTime covers the index search only, and queryTime the database loading and
                // checks.
                logger.debug(new StringBuilder("Retrieve By Full Text complete,"
                        + " results: ").append(results.size())
                        .append(", searchTime: ")
                        .append(searchTime)
                        .append(", queryTime: ")
                        .append(System.currentTimeMillis() - startQuery)
                        .toString());
            }
        }
        return results;
    }

    @Override
    public List<? extends IModelObjectControl> retrieveObjectsForAdjustment()
    {
        // Returns null rather than a list.
        return null;
    }

    private List<? extends IModelObjectControl> retrieveByQueryKey(AbstractQueryKey queryKey)
    {
        List<? extends IModelObjectControl> results = null;
        // The key builds its own SQL; a null query is logged and leaves the result null.
        String sql = queryKey.getQuery(AbstractQueryKey.QueryType.Retrieve);
        if (sql != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace(new StringBuilder("retrieveByQueryKey, SQL: ")
                    .append(sql).toString());
            }

            // Keys with parameters bind their own values into the prepared statement; otherwise
            // the SQL runs as given.
            if (queryKey.usesQueryParameters())
            {
                results = getJdbcTemplate().query(sql, new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) 
                            throws SQLException {
                        queryKey.setPreparedStatementValues(ps);
                    }
                }, getResultSetExtractor(queryKey));
            }
            else
            {
                results = getJdbcTemplate().query(sql, getResultSetExtractor(queryKey));
            }
        }
        else
        {
            logger.warn(new StringBuilder("Query returned no query, key: ").append(queryKey).toString());
        }
        return results;
    }

    private int retrieveCountByQueryKey(AbstractQueryKey queryKey)
    {
        int result = 0;
        // Asks the key for its count form of the query; a null query gives 0 with a warning.
        String sql = queryKey.getQuery(AbstractQueryKey.QueryType.Count);
        if (sql != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace(new StringBuilder("retrieveCountByQueryKey, SQL: ")
                    .append(sql).toString());
            }

            if (queryKey.usesQueryParameters())
            {
                result = getJdbcTemplate().query(sql, new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps)
                            throws SQLException
                    {
                        queryKey.setPreparedStatementValues(ps);
                    }
                }, new IntegerExtractor());

            }
            else
            {
                result = getJdbcTemplate().query(sql, new IntegerExtractor());
            }
        }
        else
        {
            logger.warn(new StringBuilder("Query returned no query, key: ")
                .append(queryKey).toString());
        }

        return result;
    }

    private boolean deleteAllObjectsUsingTruncate()
    {
        // Becomes true only once the truncate statement has run without error.
        boolean result = false;
        List<String> constraintsSqls = null;

        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("Attempting to truncating table ")
                    .append(getTableName()).toString());
        }
        // Looked up outside the try, so a failure here drops nothing and propagates to
        // deleteAllObjects, which then falls back to regular delete.
        List<String> constraintsNames = getConstraintsNames();
        try
        {
            if ((constraintsNames != null) && !constraintsNames.isEmpty())
            {
                constraintsSqls = getConstraintsSqls();
                if (constraintsSqls != null)
                {
                    // Constraints are dropped only when every name has a matching definition; on a
                    // mismatch the definitions are discarded, nothing is dropped or recreated, and
                    // truncation is tried with the constraints in place.
                    if (constraintsSqls.size() == constraintsNames.size())
                    {
                        for (String constraintsName : constraintsNames)
                        {
                            dropConstraint(constraintsName);
                        }
                    }
                    else
                    {
                        constraintsSqls = null;
                    }
                }
            }

            truncateTable();

            if (logger.isTraceEnabled())
            {
                logger.trace("Truncate table complete");
            }

            result = true;
        }
        finally
        {
            // Recreate the referential constraints dropped before truncation
            if ((constraintsSqls != null) && !constraintsSqls.isEmpty())
            {
                for (String sql : constraintsSqls)
                {
                    try
                    {
                        createConstraint(sql);
                    }
                    catch (RuntimeException e)
                    {
                        // After a failed truncate its exception propagates, so this one is only logged
                        if (result)
                        {
                            // After a successful truncate a recreation failure is rethrown;
                            // deleteAllObjects then treats the whole truncation as failed and runs
                            // the regular delete.
                            throw e;
                        }
                        logger.warn(new StringBuilder("Failed to recreate referential constraint: ")
                                .append(sql).append(", (").append(e).append(")").toString());
                    }
                }
            }
        }

        return result;
    }

    private List<String> getConstraintsNames()
    {
        List<String> result = null;

        String sql = String.format(GET_CONSTRAINTS_NAMES_SQL, getTableName());
        result = runStringsQuery(sql);

        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("Looking for referential constrains on table ")
                    .append(getTableName()).append(", found: ").append(result).toString());
        }

        return result;
    }

    /**
     * Maps the first column of every row to a string, giving one entry per row.
     */
    private List<String> runStringsQuery(String sql)
    {
        List<String> result = getSimpleJdbcTemplate().query(sql, new RowMapper<String>()
        {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException
            {
                return rs.getString(1);
            }
        });
        return result;
    }

    private List<String> getConstraintsSqls()
    {
        List<String> result = null;
        String sql;
        sql = String.format(GET_CONSTRAINTS_SQLS_SQL, getTableName());
        result = runStringsQuery(sql);
        return result;
    }

    private void dropConstraint(String uniqueName)
    {
        // The constraint is dropped through this DAO's table name combined with the given
        // constraint name.
        String sql = String.format(DROP_CONSTRAINTS_SQL, getTableName(), uniqueName);

        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("Dropping referential constrains ").append(uniqueName)
                    .append(" on table ").append(getTableName()).toString());
        }

        getSimpleJdbcTemplate().update(sql);

    }

    private void createConstraint(String sql)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("Recreating referential constrains on table ")
                    .append(getTableName()).toString());
        }

        // Runs a definition taken from INFORMATION_SCHEMA.CONSTRAINTS unchanged.
        getSimpleJdbcTemplate().update(sql);
    }

    private void truncateTable()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(new StringBuilder("Truncating table ")
                    .append(getTableName()).toString());
        }
        String sql = String.format(TRUNCATE_TABLE_SQL, getTableName());
        getSimpleJdbcTemplate().update(sql);
    }

    @Override
    public void reindex()
    {
        // Does nothing when no indexer is configured.
        if (indexer != null)
        {
            indexer.reindex();
        }
    }
}

package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Type of a query key without query parameters. The subclass should override the doGetQuery.
 * 
 * <p>Implementing <code>ModelObjectKey</code> together with the <code>IModelObjectControl</code>
 * 	methods. So the find methods will search the cache before querying the db. 
 */
public abstract class AbstractQueryKey extends ModelObjectKey {

	/**
	 * Query type - retrieval or counting.
	 */
	public enum QueryType {
		/**
		 * The query suffix is appended directly after this prefix, so createQuerySuffix must start
		 * with the table name.
		 */
		Retrieve("SELECT ID, OBJECT FROM "),
		Count("SELECT COUNT(1) FROM ");
		
		private String queryPrefix;
		
		QueryType(String queryPrefix) {
			this.queryPrefix = queryPrefix;
		}

		protected String getQueryPrefix() {
			return queryPrefix;
		}
	}

	/**
	 * Shared by all subclasses and keyed by query type name plus getCacheKey(). For example,
	 * "Count" plus the class name.
	 */
	private static Map<String, String> queryCache = new HashMap<String, String>();
	
	/**
	 * @param type
	 */
	public AbstractQueryKey(IMetamodelObject type) {
		super(type);
	}
	
	/**
	 * DB queries dos't support code comparison. 
	 * 
	 * @return
	 */
	@Override
	public boolean supportsCompareByCode() {
		return false;
	}

	/**
	 * The template method. doGetQuery should be overrriden.
	 * @param queryType
	 * @return
	 */
	public String getQuery(QueryType queryType) {
		String result = null;
		String key = null;
		final boolean useCache = useCache();
		if (useCache) {
			key = queryType.name() + getCacheKey();
			result = queryCache.get(key);
		}
		// Built when caching is off or when the cache has no entry for this key.
		if (result == null) {
			result = doGetQuery(queryType);
		}
		// Null or empty queries are never cached, so they are rebuilt on every call.
		if (useCache && (key != null) && (result != null) && (result.length() > 0)) {
			queryCache.put(key, result);
		}
		return result;
	}

	/**
	 * @param queryType
	 * @return
	 */
	protected String doGetQuery(QueryType queryType) {
		String result = null;
		StringBuilder sb = new StringBuilder(queryType.getQueryPrefix());
		result = createQuerySuffix(sb).toString();
		return result;
	}


	/**
	 * @return
	 */
	protected boolean useCache() {
		return true;
	}

	/**
	 * In order to support different queries results for the same <code>AbstractQueryKey</code> - 
	 * 	override this method so each query gets its own cache key.
	 * @return
	 */
	protected String getCacheKey() {
		return getClass().getName();
	}

	protected abstract StringBuilder createQuerySuffix(StringBuilder sb);

	/**
	 * Query parameters are not supported.
	 * @see com.lanrira.studio.core.model.ModelObjectKey#usesQueryParameters()
	 */
	public boolean usesQueryParameters() {
		return false;
	}
	
	/**
	 * Query parameters are not supported.
	 * @see com.lanrira.studio.core.model.ModelObjectKey#setPreparedStatementValues(java.sql.PreparedStatement)
	 */
	public void setPreparedStatementValues(PreparedStatement ps) throws SQLException {
		throw new UnsupportedOperationException("This query key does not use query parameters");
	}


}

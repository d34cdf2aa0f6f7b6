/*
 * A database query key that counts the associations touching one component, whether it is the
 * source or the target, by adding two counts over the ASSOCIATIONS table; the component's id is
 * bound to both parameters.
 */
package com.lanrira.studio.core.repository.model.db;

import com.lanrira.studio.core.model.IComponent;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AssociationsForComponentQueryKey extends AbstractQueryKey {

	private final IComponent component;
	
	/**
	 * @param component
	 */
	public AssociationsForComponentQueryKey(IComponent component) {
		super(component.getComponentType());
		this.component = component;
	}

	/**
	 * @see com.lanrira.studio.core.repository.model.db.AbstractQueryKey#doGetQuery(com.lanrira.studio.core.repository.model.db.AbstractQueryKey.QueryType)
	 */
	@Override
	protected String doGetQuery(QueryType queryType) {
		// The text is the same for every query type, so Retrieve and Count both yield this count;
		// with the inherited getCacheKey all instances share one cached string per query type,
		// which holds because the component id only enters as a parameter.
		return "SELECT SUM(CNT) FROM (SELECT COUNT(1) CNT FROM ASSOCIATIONS WHERE  FROM_COMP_ID = ? " +
				"UNION ALL SELECT COUNT(1) CNT FROM ASSOCIATIONS WHERE  TO_COMP_ID = ?)";
	}

	/**
	 * @see com.lanrira.studio.core.repository.model.db.AbstractQueryKey#createQuerySuffix(java.lang.StringBuilder)
	 */
	@Override
	protected StringBuilder createQuerySuffix(StringBuilder sb) {
		// Not used here, since doGetQuery is overridden and builds no prefix plus suffix.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.lanrira.studio.core.repository.model.db.AbstractQueryKey#useCache()
	 */
	@Override
	protected boolean useCache() {
		return true;
	}
	
	/**
	 * @see com.lanrira.studio.core.repository.model.db.AbstractQueryKey#usesQueryParameters()
	 */
	@Override
	public boolean usesQueryParameters() {
		return true;
	}

	/**
	 * @see com.lanrira.studio.core.repository.model.db.AbstractQueryKey#setPreparedStatementValues(java.sql.PreparedStatement)
	 */
	@Override
	public void setPreparedStatementValues(PreparedStatement ps) throws SQLException {
		int id = component.getId();
		// The parameter order matches the query: the first placeholder is FROM_COMP_ID and the
		// second is TO_COMP_ID.
		ps.setInt(1, id);
		ps.setInt(2, id);
	}
}

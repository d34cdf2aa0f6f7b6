/*
 * Stores components as rows of the COMPONENTS table and finds or counts them by id or by a
 * ComponentKey. Insert and update bind the component's fields in column order, putting the row id
 * first on insert and last on update. Key lookups and counts build a WHERE clause from whichever
 * of name, path and declaration status are set, plus the ids of the key's matching types. When
 * those types disagree on name or path case sensitivity, one OR'ed condition per type is built so
 * each type gets its own casing of the values. Every PreparedStatementSetter must bind values in
 * exactly the order the builders appended placeholders.
 */
package com.lanrira.studio.core.repository.model.db.h2spring;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.ModelObjectKey;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class ComponentDao extends GenericModelObjectDao {
	protected transient Log logger = LogFactory.getLog(getClass());

	private static final String TABLE_NAME = "COMPONENTS";

	/**
	 * Twelve placeholders with ID first, while UPDATE_SQL puts ID last in its WHERE clause;
	 * createUpdateObject relies on this difference when it places the id.
	 */
	private static final String INSERT_SQL = "INSERT INTO "+TABLE_NAME+
	"(ID, NAME, PATH, DISPLAY_NAME, DISPLAY_PATH, DECLARATION_STATUS, QUERY_DATA, SRC_RESOURCE_ID, SRC_START_POS, SRC_END_POS, COMP_TYPE_ID, OBJECT) "+
	"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String UPDATE_SQL = "UPDATE "+TABLE_NAME+" SET "+
	"NAME=?, PATH=?, DISPLAY_NAME=?, DISPLAY_PATH=?, DECLARATION_STATUS=?, QUERY_DATA=?, SRC_RESOURCE_ID=?, SRC_START_POS=?, SRC_END_POS=?, COMP_TYPE_ID=?, OBJECT=? "+
	"WHERE ID=?";

	/**
	 * A component counts as dangling when it has no source resource and no association refers to
	 * it from either end.
	 */
	private static final String GET_DANGLING_SQL = "SELECT ID, OBJECT FROM "+TABLE_NAME+" C WHERE SRC_RESOURCE_ID IS NULL "+
	"AND NOT EXISTS (SELECT 'A' FROM ASSOCIATIONS WHERE FROM_COMP_ID = C.ID) "+
	"AND NOT EXISTS (SELECT 'B' FROM ASSOCIATIONS WHERE TO_COMP_ID = C.ID)";

	/**
	 * Both prefixes end in "WHERE ", so whatever the condition builders append is the whole WHERE
	 * clause.
	 */
	private static final String RETRIEVE_START = "SELECT ID, OBJECT FROM "+TABLE_NAME+" WHERE ";
	private static final String COUNT_START = "SELECT COUNT(1) FROM "+TABLE_NAME+" WHERE ";
	private static final String COND_NAME = "NAME = ?";
	private static final String COND_PATH = "PATH = ?";
	private static final String COND_DECLARATION_STATUS = "DECLARATION_STATUS = ?";
	private static final String COND_TYPE_SINGLE = "COMP_TYPE_ID = ?";
	private static final String COND_TYPE_MULTI_IN_START = "COMP_TYPE_ID IN (";
	private static final String COND_PARAM = "?";
	private static final String COND_PARAM_SEPARATOR = ", ";
	private static final String COND_TYPE_MULTI_IN_END = ")";
	private static final String COND_SEPARATOR = " AND ";
	/**
	 * These wrap and join the per-type conditions that buildQueryMulti repeats once per matching
	 * type.
	 */
	private static final String COND_MULTI_START = "(";
	private static final String COND_MULTI_END = ")";
	private static final String COND_MULTI_SEPARATOR = " OR ";

	private static final String ORDER_BY_START = " ORDER BY ";
	private static final String ORDER_BY_SEPARATOR = ", ";

	public ComponentDao() {
		setTableName(TABLE_NAME);
	}

	/**
	 * The model object must be an IComponent, or the cast throws ClassCastException; the result is
	 * the affected row count reported by JdbcTemplate.update.
	 */
	@Override
	protected int createUpdateObject(final IModelObjectControl modelObject, final boolean isNew) {
		final IComponent newComponent = (IComponent)modelObject;
		final String sql = isNew ? INSERT_SQL : UPDATE_SQL;
		return getJdbcTemplate().update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				// For an insert, ID binds to 1, NAME to 2 and OBJECT to 12; for an update, NAME
				// binds to 1, OBJECT to 11 and the WHERE id to 12.
				int arg = 1;
				if (isNew) {
					ps.setInt(arg++, newComponent.getId());
				}
				ps.setString(arg++, newComponent.getName());
				ps.setString(arg++, newComponent.getPath());
				ps.setString(arg++, newComponent.getDisplayName());
				ps.setString(arg++, newComponent.getDisplayPath());
				// The declaration status is stored by its code and must not be null here, since
				// getCode is called on it directly.
				ps.setString(arg++, newComponent.getDeclarationStatus().getCode());
				String queryData = newComponent.getQueryData();
				if (queryData == null) {
					ps.setNull(arg++, java.sql.Types.VARCHAR);
				} else {
					ps.setString(arg++, queryData);
				}
				// Without a location, the three source columns still get a null each so that the
				// later parameter positions do not shift.
				if (newComponent.hasLocation()) {
					ps.setInt(arg++, newComponent.getSourceResource().getId());
					ps.setInt(arg++, newComponent.getSourceStartPosition());
					ps.setInt(arg++, newComponent.getSourceEndPosition());
				} else {
					ps.setNull(arg++, java.sql.Types.INTEGER);
					ps.setNull(arg++, java.sql.Types.INTEGER);
					ps.setNull(arg++, java.sql.Types.INTEGER);
				}
				ps.setInt(arg++, newComponent.getType().getId());
				// The model object itself goes into the OBJECT column through the inherited
				// writeObjectToStatement.
				writeObjectToStatement(modelObject, ps, arg++);
				if (!isNew) {
					ps.setInt(arg++, newComponent.getId());
				}
			}
		});
	}

	/**
	 * Only a positive id can fetch a single component; any other key throws and callers must use
	 * retrieveManyByKeyData.
	 */
	public IModelObjectControl retrieveOneByKeyData(ModelObjectKey keyData) {
		if (keyData.getId() > 0) return retrieveById(keyData.getId());
		throw new UnsupportedOperationException("Use retrieveManyByKeyData instead");
	}

	@Override
	public List<? extends IModelObjectControl> retrieveManyByKeyData(ModelObjectKey keyData) {
		// The superclass is asked first, and a null result means it did not handle this key. Only
		// then is a ComponentKey served here; any other key type throws.
		List<? extends IModelObjectControl> results = super.retrieveManyByKeyData(keyData);
		if (results == null) {
			if (keyData instanceof ComponentKey) results = retrieveManyByComponentKey((ComponentKey)keyData);
			else throw new UnsupportedOperationException("Unknown key type for retrieveManyByKeyData: "+keyData.getClass().getName());
		}
		if (results != null) results = checkMultipleResults(results, keyData);
		return results;
	}

	private List<? extends IModelObjectControl> retrieveManyByComponentKey(ComponentKey keyData) {
		List<? extends IModelObjectControl> results = null;
		List<IMetamodelObject> allTypes = keyData.getMatchingTypes();
		// The per-type OR query is needed only when there are several types whose name or path
		// case sensitivity differ. Example: type A compares names case-sensitively and type B does
		// not, so the name must be bound as given for A and lowercased for B.
		if ((allTypes.size() > 1) && !sameCaseSensitivity(allTypes)) {
			results = retrieveByMulti(keyData, allTypes);
		} else {
			results = retrieveBySingle(keyData, allTypes);
		}
		if (logger.isTraceEnabled()) logger.trace("\treturned results: "+(results == null ? 0 : results.size()));
		return results;
	}

	/**
	 * Example: name and path set, no status, three types gives "NAME = ? AND PATH = ? AND
	 * COMP_TYPE_ID IN (?, ?, ?)". A null or empty type list adds no type restriction, and AND is
	 * added only when buildOneCondition appended something.
	 */
	private StringBuilder buildQuerySingle(StringBuilder sb, String name, String path, IComponent.DeclarationStatus declarationStatus,
			List<IMetamodelObject> allTypes) {
		int lengthBefore = sb.length();

		buildOneCondition(sb, name, path, declarationStatus);

		if (allTypes != null) {
			int paramCount = allTypes.size();
			if (paramCount != 0) {
				if (sb.length() > lengthBefore) sb.append(COND_SEPARATOR);
				if (paramCount == 1) {
					sb.append(COND_TYPE_SINGLE);
				} else {
					sb.append(COND_TYPE_MULTI_IN_START);
					duplicateString(sb, COND_PARAM, COND_PARAM_SEPARATOR, paramCount);
					sb.append(COND_TYPE_MULTI_IN_END);
				}
			}
		}

		return sb;
	}

	/**
	 * The single-type condition is built once in a separate builder and then repeated. Example:
	 * name only with two types gives "(NAME = ? AND COMP_TYPE_ID = ?) OR (NAME = ? AND
	 * COMP_TYPE_ID = ?)".
	 */
	private StringBuilder buildQueryMulti(StringBuilder sb, String name, String path, IComponent.DeclarationStatus declarationStatus,
			List<IMetamodelObject> allTypes) {
		StringBuilder sb2 = new StringBuilder();

		sb2.append(COND_MULTI_START);
		int lengthBefore = sb2.length();

		buildOneCondition(sb2, name, path, declarationStatus);
		if (sb2.length() > lengthBefore) sb2.append(COND_SEPARATOR);
		sb2.append(COND_TYPE_SINGLE);
		sb2.append(COND_MULTI_END);
		String oneCondSql = sb2.toString();

		duplicateString(sb, oneCondSql, COND_MULTI_SEPARATOR, allTypes.size());
		return sb;
	}

	/**
	 * Appends count copies of string, with the separator only between copies; a count of zero
	 * appends nothing.
	 */
	private StringBuilder duplicateString(StringBuilder sb, String string, String separator, int count) {
		for (int i = 0; i < count; i++) {
			if (i>0) sb.append(separator);
			sb.append(string);
		}
		return sb;
	}

	/**
	 * Conditions always come in the order name, path, declaration status, which every setter
	 * mirrors when binding values. Nothing is appended when all three are null.
	 */
	private StringBuilder buildOneCondition(StringBuilder sb, String name, String path, IComponent.DeclarationStatus declarationStatus) {
		boolean first = true;
		if (name != null) {
			first = false;
			sb.append(COND_NAME);
		}
		if (path != null) {
			if (first) first = false;
			else sb.append(COND_SEPARATOR);
			sb.append(COND_PATH);
		}
		if (declarationStatus != null) {
			if (first) first = false;
			else sb.append(COND_SEPARATOR);
			sb.append(COND_DECLARATION_STATUS);
		}
		return sb;
	}

	/**
	 * Both arrays are indexed by enum ordinal, so their entries must follow the declaration order
	 * of the field and direction enum constants. A constant with no entry here would cause an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String [] ORDER_BY_DIRECTION = {" ASC", " DESC"};
	private static final String [] ORDER_BY_FIELD = {"ID","NAME", "PATH", "COMP_TYPE_ID", "DECLARATION_STATUS" };
	private void buildOrderBy(StringBuilder sb, ComponentKey keyData) {
		List<ComponentKey.OrderRecord> order = keyData.getOrder();
		// No order records means no ORDER BY clause at all.
		if ((order == null) || order.isEmpty()) return;
		sb.append(ORDER_BY_START);
		boolean first = true;
		for (ComponentKey.OrderRecord orderRecord: order){
			if (first) first = false;
			else sb.append(ORDER_BY_SEPARATOR);
			sb.append(ORDER_BY_FIELD[orderRecord.getField().ordinal()]);
			sb.append(ORDER_BY_DIRECTION[orderRecord.getDirection().ordinal()]);
		}
	}

	private List<? extends IModelObjectControl> retrieveBySingle(final ComponentKey keyData, final List<IMetamodelObject> allTypes) {
		List<? extends IModelObjectControl> result = null;
		// The first type's case sensitivity decides the lowercasing for the whole query. This
		// holds because the single form is used only when there is at most one type or all types
		// agree.
		final String actualName = getActualName(keyData, allTypes);
		final String actualPath = getActualPath(keyData, allTypes);
		final IComponent.DeclarationStatus declarationStatus = keyData.getDeclarationStatus();
		StringBuilder sb = new StringBuilder(RETRIEVE_START);
		buildQuerySingle(sb, actualName, actualPath, declarationStatus, allTypes);
		if (keyData.hasOrder())
			buildOrderBy(sb, keyData);
		String sql = sb.toString();

		if (logger.isTraceEnabled()) {
			logger.trace("retrieveBySingle:");
			logger.trace("\tkeyData = "+keyData);
			logger.trace("\tSQL: "+sql);
		}

		// Binding follows the builder order: name, path and status when set, then one id per type
		// for the equality or IN list.
		result = (List)getJdbcTemplate().query(sql, new PreparedStatementSetter(){
			public void setValues(PreparedStatement ps) throws SQLException {
				int arg = 1;
				if (actualName != null) ps.setString(arg++, actualName);
				if (actualPath != null) ps.setString(arg++, actualPath);
				if (declarationStatus != null) ps.setString(arg++, declarationStatus.getCode());
				if (allTypes != null) 
					for (IMetamodelObject currType : allTypes) {
						ps.setInt(arg++, currType.getId());
					}
			}}, getResultSetExtractor(keyData));
		result = checkMultipleResults(result, keyData);

		return result;
	}

	private String getActualPath(ComponentKey keyData, List<IMetamodelObject> allTypes) {
		String result = keyData.getPath();
		// The key path is lowercased when the first matching type does not compare paths
		// case-sensitively; getActualName below does the same for names.
		if ((result != null) && allTypes != null && !allTypes.isEmpty() 
				&& !((IComponentType)allTypes.get(0)).isCaseSensitivePath()) result = result.toLowerCase();
		return result;
	}

	private String getActualName(ComponentKey keyData, List<IMetamodelObject> allTypes) {
		String result = keyData.getName();
		if ((result != null) && allTypes != null && !allTypes.isEmpty() 
				&& !((IComponentType)allTypes.get(0)).isCaseSensitiveName()) result = result.toLowerCase();
		return result;
	}

	private List<? extends IModelObjectControl> retrieveByMulti(final ComponentKey keyData, final List<IMetamodelObject> allTypes) {
		List<? extends IModelObjectControl> result = null;

		final String name = keyData.getName();
		// Both cased and lowercased forms are prepared once so each type's group can pick the form
		// its own case sensitivity requires.
		final String lowerName = (name == null) ? null : name.toLowerCase();
		final String path = keyData.getPath();
		final String lowerPath = (path == null) ? null : path.toLowerCase();
		final IComponent.DeclarationStatus declarationStatus = keyData.getDeclarationStatus();
		// An empty type list is rejected because zero repetitions would leave nothing after WHERE.
		if ((allTypes == null) || allTypes.isEmpty()) {
			throw new IllegalArgumentException("allTypes cannot be empty when using retrieveByMulti");
		}
		StringBuilder sb = new StringBuilder(RETRIEVE_START);
		buildQueryMulti(sb, name, path, declarationStatus, allTypes);
		if (keyData.hasOrder())
			buildOrderBy(sb, keyData);
		String sql = sb.toString();

		if (logger.isTraceEnabled()) {
			logger.trace("retrieveByMulti:");
			logger.trace("\tkeyData = "+keyData);
			logger.trace("\tSQL: "+sql);
		}

		result = (List)getJdbcTemplate().query(sql, new PreparedStatementSetter(){
			public void setValues(PreparedStatement ps) throws SQLException {
				int arg = 1;
				// Values are bound once per type, in the same order as each OR group. Example:
				// name "Foo" with case-sensitive type A and insensitive type B binds "Foo", A's
				// id, "foo", B's id.
				for (IMetamodelObject metamodelObject : allTypes) {
					IComponentType currType = (IComponentType)metamodelObject;
					if (name != null) ps.setString(arg++, currType.isCaseSensitiveName() ? name : lowerName);
					if (path != null) ps.setString(arg++, currType.isCaseSensitivePath() ? path : lowerPath);
					if (declarationStatus != null) ps.setString(arg++, declarationStatus.getCode());
					ps.setInt(arg++, currType.getId());
				}
			}}, getResultSetExtractor(keyData));
		result = checkMultipleResults(result, keyData);

		return result;
	}

	/**
	 * Every type is compared with the first one, and the loop stops at the first mismatch; an
	 * empty or one-element list returns true.
	 */
	private boolean sameCaseSensitivity(List<IMetamodelObject> allTypes) {
		boolean result = true;
		boolean first = true;
		boolean caseSensitiveName = true;
		boolean caseSensitivePath = true;
		for (IMetamodelObject metamodelObject : allTypes) {
			IComponentType currentType = (IComponentType)metamodelObject;
			if (first) {
				first = false;
				caseSensitiveName = currentType.isCaseSensitiveName();
				caseSensitivePath = currentType.isCaseSensitivePath();
			} else {
				if ((caseSensitiveName != currentType.isCaseSensitiveName()) || (caseSensitivePath != currentType.isCaseSensitivePath())) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public List<? extends IModelObjectControl> retrieveDanglingObjects() {
		@SuppressWarnings("unchecked")
		List<IModelObjectControl> results = getJdbcTemplate().query(GET_DANGLING_SQL, getResultSetExtractor());
		return checkMultipleResults(results, null);
	}

	@Override
	public Integer retrieveCountByKeyData(ModelObjectKey keyData) {
		Integer result = null;
		if (keyData instanceof ComponentKey) {
			result = retrieveCountByComponentKey((ComponentKey)keyData);
		} else {
			result = super.retrieveCountByKeyData(keyData);
			if (result == null) throw new UnsupportedOperationException("Unknown key type for retrieveManyByKeyData: "+keyData.getClass().getName());
		}
		return result;
	}

	private int retrieveCountByComponentKey(ComponentKey keyData) {
		int result = 0;
		List<IMetamodelObject> allTypes = keyData.getMatchingTypes();
		// This uses the same choice between the single and per-type forms as
		// retrieveManyByComponentKey.
		if ((allTypes.size() > 1) && !sameCaseSensitivity(allTypes)) {
			result = countByMulti(keyData, allTypes);
		} else {
			result = countBySingle(keyData, allTypes);
		}
		if (logger.isTraceEnabled()) logger.trace("\treturned result: "+result);
		return result;
	}

	private int countBySingle(final ComponentKey keyData, final List<IMetamodelObject> allTypes) {
		int result = 0;
		final String actualName = getActualName(keyData, allTypes);
		final String actualPath = getActualPath(keyData, allTypes);
		final IComponent.DeclarationStatus declarationStatus = keyData.getDeclarationStatus();
		// Counting reuses the condition builder with the COUNT prefix and no ORDER BY;
		// IntegerExtractor reads the single count value.
		StringBuilder sb = new StringBuilder(COUNT_START);
		buildQuerySingle(sb, actualName, actualPath, declarationStatus, allTypes);
		String sql = sb.toString();

		if (logger.isTraceEnabled()) {
			logger.trace("countBySingle:");
			logger.trace("\tkeyData = "+keyData);
			logger.trace("\tSQL: "+sql);
		}

		result = getJdbcTemplate().query(sql, new PreparedStatementSetter(){
			public void setValues(PreparedStatement ps) throws SQLException {
				int arg = 1;
				if (actualName != null) ps.setString(arg++, actualName);
				if (actualPath != null) ps.setString(arg++, actualPath);
				if (declarationStatus != null) ps.setString(arg++, declarationStatus.getCode());
				if (allTypes != null) 
					for (IMetamodelObject currType : allTypes) {
						ps.setInt(arg++, currType.getId());
					}
			}}, new IntegerExtractor());

		return result;
	}

	private int countByMulti(final ComponentKey keyData, final List<IMetamodelObject> allTypes) {
		int result = 0;

		final String name = keyData.getName();
		final String lowerName = (name == null) ? null : name.toLowerCase();
		final String path = keyData.getPath();
		final String lowerPath = (path == null) ? null : path.toLowerCase();
		final IComponent.DeclarationStatus declarationStatus = keyData.getDeclarationStatus();
		// This is the same guard as in retrieveByMulti, since an empty type list would leave the
		// WHERE clause empty.
		if ((allTypes == null) || allTypes.isEmpty()) {
			throw new IllegalArgumentException("allTypes cannot be empty when using retrieveByMulti");
		}
		StringBuilder sb = new StringBuilder(COUNT_START);
		buildQueryMulti(sb, name, path, declarationStatus, allTypes);
		String sql = sb.toString();

		if (logger.isTraceEnabled()) {
			logger.trace("countByMulti:");
			logger.trace("\tkeyData = "+keyData);
			logger.trace("\tSQL: "+sql);
		}

		result = getJdbcTemplate().query(sql, new PreparedStatementSetter(){
			public void setValues(PreparedStatement ps) throws SQLException {
				int arg = 1;
				// The binding order per type must match the groups that buildQueryMulti repeats
				// for counting as well.
				for (IMetamodelObject metamodelObject : allTypes) {
					IComponentType currType = (IComponentType)metamodelObject;
					if (name != null) ps.setString(arg++, currType.isCaseSensitiveName() ? name : lowerName);
					if (path != null) ps.setString(arg++, currType.isCaseSensitivePath() ? path : lowerPath);
					if (declarationStatus != null) ps.setString(arg++, declarationStatus.getCode());
					ps.setInt(arg++, currType.getId());
				}
			}}, new IntegerExtractor());

		return result;
	}

}

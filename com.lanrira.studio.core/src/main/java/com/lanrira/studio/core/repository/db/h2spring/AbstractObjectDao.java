package com.lanrira.studio.core.repository.db.h2spring;

import com.lanrira.studio.core.repository.db.IObjectDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

/**
 * Base of the H2/Spring DAOs: one table, set with setTableName, reached through the injected
 * data source. Objects are stored serialised in an OBJECT column. The logger is Spring's
 * DaoSupport one.
 */
public abstract class AbstractObjectDao extends SimpleJdbcDaoSupport implements IObjectDao {

	private static final String DELETE_ALL_SQL = "DELETE FROM %s";

	private static final String INTEGRITY_SQL = "SET REFERENTIAL_INTEGRITY %s";

	private String tableName = null;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void deleteAllObjects() {
		getJdbcTemplate().update(String.format(DELETE_ALL_SQL, getTableName()));
	}

	/**
	 * H2 keeps this setting for the whole database, so one DAO switches it for all tables.
	 */
	public void setIntegrityCheck(boolean check) {
		getJdbcTemplate().execute(String.format(INTEGRITY_SQL, check ? "TRUE" : "FALSE"));
	}

	/**
	 * Only the model DAOs read objects by id.
	 */
	public List<?> retrieveByIds(List<Integer> ids) {
		throw new UnsupportedOperationException("retrieveByIds is not supported by " + getClass().getName());
	}

	public List<?> retrieveByIdsKeepOrder(List<Integer> ids) {
		throw new UnsupportedOperationException("retrieveByIdsKeepOrder is not supported by " + getClass().getName());
	}

	/**
	 * A create or update must touch exactly one row.
	 */
	protected void validateOneRowUpdate(Object object, String operation, int rowsAffected) {
		if (rowsAffected != 1) {
			String message = new StringBuilder(operation).append(" affected ").append(rowsAffected)
					.append(" rows instead of 1 for: ").append(object).toString();
			logger.error(message);
			throw new IncorrectResultSizeDataAccessException(message, 1, rowsAffected);
		}
	}

	/**
	 * Serialises the object into the statement's parameter at index.
	 */
	protected void writeObjectToStatement(Object object, PreparedStatement ps, int index) throws SQLException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(object);
			oos.close();
			ps.setBytes(index, bytes.toByteArray());
		} catch (IOException ioe) {
			throw new SQLException("Object IO failed: " + ioe.toString());
		}
	}

	/**
	 * Reads back an object written by writeObjectToStatement (or bound as a Java object).
	 */
	protected Object readObjectFromResultset(ResultSet rs, int columnIndex) throws SQLException {
		InputStream bis = rs.getBinaryStream(columnIndex);
		if (bis == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException ioe) {
			throw new SQLException("Object IO failed: " + ioe.toString());
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException("Cannot read object, class not found: " + cnfe.toString());
		}
	}

	/**
	 * @return null for no result, the first one otherwise (more than one is logged)
	 */
	protected Object checkSingleResult(List<?> results) {
		if (results == null || results.isEmpty()) {
			return null;
		}
		if (results.size() > 1) {
			logger.warn("Expected a single result, found " + results.size() + " in " + getTableName());
		}
		return results.get(0);
	}
}

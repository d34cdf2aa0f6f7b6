package com.lanrira.studio.core.repository.db;

/**
 * Common part of the data access objects: each one owns one table.
 */
public interface IObjectDao {

	/**
	 * Deletes every row of the DAO's table.
	 */
	void deleteAllObjects();

	/**
	 * Switches the database's referential integrity checks on or off.
	 */
	void setIntegrityCheck(boolean check);
}

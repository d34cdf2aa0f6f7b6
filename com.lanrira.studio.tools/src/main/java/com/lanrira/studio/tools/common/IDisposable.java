package com.lanrira.studio.tools.common;

/**
 * Contract for objects that release what they hold when told to, rather than relying on garbage
 * collection.
 */
public interface IDisposable {

	/**
	 * Perform any necessary finalization
	 */
	void dispose();

}

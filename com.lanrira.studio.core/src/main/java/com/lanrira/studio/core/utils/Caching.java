package com.lanrira.studio.core.utils;

/**
 * For objects whose cached state can be cleared on demand through reset.
 */
public interface Caching {
	
	/**
	 * Clear all values in the current object.
	 * The operation should reset all (unnecessary) caches.
	 */
	void reset();
}

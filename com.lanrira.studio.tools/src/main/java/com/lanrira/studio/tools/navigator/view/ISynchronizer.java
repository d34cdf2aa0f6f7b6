package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.IRefresher;

public interface ISynchronizer extends IRefresher
{
	/**
	 * When the second flag is set, refreshes once if sync changes from off to on.
	 */
	void setSyncEnabled(boolean syncEnabled, boolean refreshIfNeeded);
	boolean isSyncEnabled();
}

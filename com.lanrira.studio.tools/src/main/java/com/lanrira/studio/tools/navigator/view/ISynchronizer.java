package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.IRefresher;

public interface ISynchronizer extends IRefresher
{
	/**
	 * The second flag widens the setting from this pane to all panes.
	 */
	void setSyncEnabled(boolean value, boolean forAllPanes);
	boolean isSyncEnabled();
}

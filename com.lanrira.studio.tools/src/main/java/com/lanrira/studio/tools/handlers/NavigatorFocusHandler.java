/*
 * Brings the navigator forward: it clears its top panel, syncs it with the workbench, then gives
 * it focus; as an analysis-aware handler it is disabled while analysis runs.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;
import com.lanrira.studio.tools.navigator.view.NavigatorWorkbenchListner;

public class NavigatorFocusHandler extends AnalysisAwareHandler {

	public NavigatorFocusHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		NavigatorViewPart navigator = Activator.getDefault().getNavigator(true);
		if (navigator != null && navigator.isEnabled()) {
			navigator.clearTopPanel();
			NavigatorWorkbenchListner workbenchListner = navigator.getWorkbenchListner();
			if (workbenchListner.isSyncEnabled()) {
				workbenchListner.refresh();
			} else {
				// Sync is switched on and then off again, so the sync setting ends as it was.
				workbenchListner.setSyncEnabled(true, true);
				workbenchListner.setSyncEnabled(false, false);
			}
			navigator.setFocus();
		}
	}

}

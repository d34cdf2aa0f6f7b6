/*
 * Opens the navigator's search bar and focuses it, or clears the top panel if the first pane did
 * not become visible; it is disabled while analysis runs.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.view.NavigatorPane;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;

public class NavigatorSearchHandler extends AnalysisAwareHandler {

	public NavigatorSearchHandler() {
	}

	@Override
	protected void doExecute() {
		NavigatorViewPart navigator = Activator.getDefault().getNavigator(true);
		if (navigator != null && navigator.isEnabled()) {
			navigator.showSearch();
			NavigatorPane firstPane = navigator.getNavigatorComposite().getView(0);
			// The first pane's visibility is the check that showing search worked.
			if (!firstPane.isVisible()) {
				logger.debug("Failed to show search bar");
				navigator.clearTopPanel();
			} else {
				firstPane.getTopPanel().setFocus();
			}
		}
	}

}

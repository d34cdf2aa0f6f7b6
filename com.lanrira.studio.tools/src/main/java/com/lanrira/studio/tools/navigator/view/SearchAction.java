/*
 * Check-box action that shows or hides the search panel on a target navigator pane. When a
 * synchronizer toggle is attached, it disables synchronization while search is open and re-enables
 * it when search closes.
 */
package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.tools.common.AbstractLanriraAction;

import org.eclipse.ui.part.ViewPart;

/**
 * A toggle action to show/hide the search panel
 *
 */
public class SearchAction extends AbstractLanriraAction {

	private NavigatorPane searchTargetPane = null;
	
	private SynchronizerToggleAction syncAction = null;
	
	private final ViewPart viewPart;
	
	public SearchAction(String actionId, ViewPart viewPart, NavigatorPane searchTargetPane) {
		super(actionId, AS_CHECK_BOX);
		
		this.viewPart = viewPart;
		this.searchTargetPane = searchTargetPane;
		
		setChecked(false);
	}
	
	public void setSyncAction(SynchronizerToggleAction syncAction) {
		this.syncAction = syncAction;
	}
	
	@Override
	protected void doRun() {
		// Whether search is open is read from the pane's top panel, not from the checked state.
		if (searchTargetPane.getTopPanel() instanceof SearchPanel) {
			searchTargetPane.setTopPanel(null);
			if (syncAction != null) {
				syncAction.setEnabled(true);
				// If closing search leaves the pane empty, its input is cleared and the
				// synchronizer is asked to refresh.
				if (searchTargetPane.getItemsCount() == 0) {
					searchTargetPane.setInputElement(null);
					syncAction.refresh();
				}
			}
		} else {
			// The SearchPanel constructor installs itself as the pane's top panel.
			SearchPanel searchPanel = new SearchPanel(searchTargetPane, viewPart);
			searchPanel.setFocus();
			if (syncAction != null) {
				syncAction.setEnabled(false);
			}
		}
	}	
}

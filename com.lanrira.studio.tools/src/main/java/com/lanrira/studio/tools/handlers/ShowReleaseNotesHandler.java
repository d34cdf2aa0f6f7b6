/*
 * Opens the release notes dialog through its static openDefault call each time the command
 * executes.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.user.ReleaseNotesDialog;

public class ShowReleaseNotesHandler extends AbstractLanriraHandler {

	public ShowReleaseNotesHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		ReleaseNotesDialog.openDefault();
	}
}

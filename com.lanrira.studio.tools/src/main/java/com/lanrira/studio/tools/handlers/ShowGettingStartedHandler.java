/*
 * Opens the getting-started dialog through its static openDefault call each time the command
 * executes.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.user.GettingStartedDialog;

public class ShowGettingStartedHandler extends AbstractLanriraHandler {

	public ShowGettingStartedHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		GettingStartedDialog.openDefault();
	}
}

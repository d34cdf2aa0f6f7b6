/*
 * Opens the system information dialog through its static openDefault call each time the command
 * executes.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.system.SystemInfoDialog;

public class ShowSystemInfoHandler extends AbstractLanriraHandler {

	public ShowSystemInfoHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		SystemInfoDialog.openDefault();
	}

}

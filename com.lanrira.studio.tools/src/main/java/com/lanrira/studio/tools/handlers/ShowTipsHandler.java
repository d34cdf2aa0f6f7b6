/*
 * Opens the tips dialog through its static openDefault call whenever the command executes.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.user.TipsDialog;

public class ShowTipsHandler extends AbstractLanriraHandler {

	public ShowTipsHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		TipsDialog.openDefault();
	}

}

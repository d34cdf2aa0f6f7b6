/*
 * Opens the feedback dialog through FeedbackDialog.openDefault each time the command executes.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.user.FeedbackDialog;

public class SendFeedbackHandler extends AbstractLanriraHandler {

	public SendFeedbackHandler() {
		super();
	}

	@Override
	protected void doExecute() {
		FeedbackDialog.openDefault();
	}
}

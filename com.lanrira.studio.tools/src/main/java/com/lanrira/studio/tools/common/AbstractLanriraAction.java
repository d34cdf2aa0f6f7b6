/*
 * Base for JFace actions whose id and text are both the given string; run() is final and delegates
 * to doRun(), logging any Throwable as a warning instead of letting it escape.
 */
package com.lanrira.studio.tools.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.Action;

public abstract class AbstractLanriraAction extends Action {
	
	protected final transient Log logger = LogFactory.getLog(getClass());

	public AbstractLanriraAction(String actionId) {
		this(actionId, Action.AS_UNSPECIFIED);
	}

	public AbstractLanriraAction(String actionId, int style) {
		super(actionId, style);
		setId(actionId);
	}

	@Override
	public final void run() {
		try {
			doRun();
		} catch (Throwable t) {
			logger.warn("Action failed", t);
		}

	}

	protected abstract void doRun();
}

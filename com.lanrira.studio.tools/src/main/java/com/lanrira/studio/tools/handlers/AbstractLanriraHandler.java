package com.lanrira.studio.tools.handlers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Base of the lanriRa handlers: execute runs doExecute only while the handler is enabled, and logs
 * any failure instead of passing it on.
 */
public abstract class AbstractLanriraHandler extends AbstractHandler {

	protected final transient Log logger = LogFactory.getLog(getClass());

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (isEnabled()) {
			try {
				doExecute();
			} catch (Throwable t) {
				logger.warn("Command failed", t);
			}
		}
		return null;
	}

	/**
	 * Enables or disables the handler. Declared here so that calls with a boolean do not go to
	 * AbstractHandler.setEnabled(Object), which does not change the state.
	 */
	public void setEnabled(boolean enabled) {
		setBaseEnabled(enabled);
	}

	protected abstract void doExecute();
}

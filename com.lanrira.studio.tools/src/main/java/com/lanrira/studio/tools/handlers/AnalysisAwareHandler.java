package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IAnalysisListener;
import com.lanrira.studio.tools.control.IWorkbenchController;

import org.eclipse.ui.PlatformUI;

/**
 * A base class for handlers that can be enables/disabled based on the current analysis state.
 * It keeps the handler disabled while analysis is on going and updates its state when analysis is done.
 * The sub classes are required provide implementation of 'doExecute' that will be executed only if
 * the enabled state allows this.
 * 
 */
public abstract class AnalysisAwareHandler extends AbstractLanriraHandler implements IAnalysisListener {

	/**
	 * Constructor registers as listener for analysis events.
	 */
	public AnalysisAwareHandler() {
		// A null controller leaves the handler unregistered, so analysisStarted and
		// analysisFinished never reach it and its enabled state is never toggled by analysis.
		if (!PlatformUI.getWorkbench().isClosing()) { // No registration while the workbench is closing.
			IWorkbenchController workbenchController = Activator.getWorkbenchController();
			if (workbenchController != null) {
				workbenchController.addListener(this);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#dispose()
	 */
	@Override
	public void dispose() {
		// Unregistered before super.dispose(), so no analysis event reaches this handler after its
		// base class is disposed.
		IWorkbenchController workbenchController = Activator.getWorkbenchController();
		if (workbenchController != null) {
			workbenchController.removeListener(this);
		}
		super.dispose();
	}

	public void refresh() {
		// handler should call 'setEnabled'
	}

	public void analysisFinished() {
		setEnabled(true);
	}

	/**
	 * The state is changed here without checking anything else, so the last analysis event decides
	 * whether the handler is enabled.
	 */
	public void analysisStarted() {
		setEnabled(false);
	}

}

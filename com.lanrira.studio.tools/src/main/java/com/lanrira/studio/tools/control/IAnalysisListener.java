/*
 * Workbench listener that is also notified when an analysis starts and finishes.
 */
package com.lanrira.studio.tools.control;

public interface IAnalysisListener extends IWorkbenchListener {

	void analysisStarted();

	void analysisFinished();

}

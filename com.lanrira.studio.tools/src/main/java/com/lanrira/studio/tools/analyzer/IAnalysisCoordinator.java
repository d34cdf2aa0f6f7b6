/*
 * Declares the per-analysis-type queues of resources that the analysis jobs share. A queue job
 * checks emptiness and sizes, then pops files one type at a time until every queue is empty, and
 * the job base class takes its listener from here.
 */
package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.tools.control.IAnalysisListener;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

/**
 * This interface allows to synchronize build/auto analysis jobs together. 
 */
public interface IAnalysisCoordinator {
	
	public boolean addResourceToQueue(IResource resource, AnalysisType analysisType);
	
	public boolean handleResourceChange(IResourceDelta resourceDelta);
	
	/**
	 * A null result is skipped by the queue job and not counted.
	 */
	public IFile popResourceFromQueue(AnalysisType analysisType);
	
	public boolean isAllQueuesEmpty();
	
	public boolean isQueueEmpty(AnalysisType analysisType);
	
	public int getTotalQueueSize();
	
	public int getQueueSize(AnalysisType analysisType);
	
	public void startMassAddition();
	
	public void finishMassAddition();
	
	public void refreshWorkspace();
	
	public void removeProject(IProject project);
	
	public IAnalysisListener getAnalysisListener();

}

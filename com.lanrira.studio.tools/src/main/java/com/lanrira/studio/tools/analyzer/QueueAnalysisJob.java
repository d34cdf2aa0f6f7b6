/*
 * Drains the coordinator's queues in one analysis pass. It returns early when every queue is
 * empty; otherwise it zeroes the per-type counters, opens an analyzer pass sized by the total
 * queue size, and takes one file per round, preferring Refresh, then Declarations, then
 * Associations. The pass is finalized when the loop ends normally or through cancellation.
 */
package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * This class is responsible for running an analysis on the queued events
 */
public class QueueAnalysisJob extends AnalysisJob {
	
	/**
	 * Counts of processed files, indexed by AnalysisType ordinal; they are reset at each run so
	 * the finish trace reports only this run.
	 */
	private final int[] totals = new int[AnalysisType.values().length];
	
	public QueueAnalysisJob(IAnalysisCoordinator analysisCoordinator, IEclipseResourceAnalyzer resourceAnalyzer) {
		super(analysisCoordinator, resourceAnalyzer);
	}

	@Override
	public void doRunInWorkspace(IProgressMonitor monitor) throws CoreException {
		if ( analysisCoordinator.isAllQueuesEmpty() ) {
			return;
		}
		
		for (AnalysisType analysisType : AnalysisType.values() ) {
			totals[analysisType.ordinal()] = 0;
		}
		
		if ( logger.isTraceEnabled() ) {
			logger.trace( new StringBuilder().append( "AnalysisJob starting, queues: [" ).
					append( AnalysisType.Declarations ).append( ": " ).append( analysisCoordinator.getQueueSize(AnalysisType.Declarations) ).
					append( ", " ).append( AnalysisType.Associations ).append( ": " ).
					append( analysisCoordinator.getQueueSize(AnalysisType.Associations) ).append( ", " ).
					append( AnalysisType.Refresh ).append( ": " ).append( analysisCoordinator.getQueueSize(AnalysisType.Refresh) ).
					append( "]" ).toString() );
		}
		
		resourceAnalyzer.initiateAnalysis(monitor, analysisCoordinator.getTotalQueueSize());
		try {
			// Each round processes at most one file, so a Refresh file queued mid-run is taken
			// before any pending Declarations file. Example: with Refresh holding 1 file and
			// Declarations 2, the order is Refresh, Declarations, Declarations, and Associations
			// waits until both are empty.
			while ( ! analysisCoordinator.isAllQueuesEmpty() && ! monitor.isCanceled() ) {
				if ( ! processOneResource(AnalysisType.Refresh, monitor) ) {
					if ( ! processOneResource(AnalysisType.Declarations, monitor) ) {
						processOneResource(AnalysisType.Associations, monitor);
					}
				}
			}
		} catch (OperationCanceledException e) {
			// can ignore, finalizeAnalysis is still called below
		}
		// Reached after cancellation too, since OperationCanceledException is swallowed above.
		resourceAnalyzer.finalizeAnalysis();
		if ( logger.isTraceEnabled() ) {
			logger.trace( new StringBuilder().append( "AnalysisJob finished, refreshed: [" ).
					append( AnalysisType.Declarations ).append( ": " ).append( totals[AnalysisType.Declarations.ordinal()] ).
					append( ", " ).append( AnalysisType.Associations ).append( ": " ).
					append( totals[AnalysisType.Associations.ordinal()] ).append( ", " ).
					append( AnalysisType.Refresh ).append( ": " ).append( totals[AnalysisType.Refresh.ordinal()] ).
					append( "]" ).toString() );
		}
	}
	
	/**
	 * Returns true only when a file was popped and handed to the analyzer. An empty queue,
	 * cancellation or a null pop gives false, so the caller falls through to the next type.
	 */
	private boolean processOneResource(AnalysisType analysisType, IProgressMonitor monitor) {
		boolean result = false;
		if ( ! analysisCoordinator.isQueueEmpty(analysisType) && ! monitor.isCanceled() ) {
			IFile resource = analysisCoordinator.popResourceFromQueue(analysisType);
			if ( resource != null ) {
				// The size passed is the total left after this pop.
				resourceAnalyzer.processResource(resource, analysisType, analysisCoordinator.getTotalQueueSize());
				totals[analysisType.ordinal()]++;
				result = true;
			}
		}
		return result;
	}

}

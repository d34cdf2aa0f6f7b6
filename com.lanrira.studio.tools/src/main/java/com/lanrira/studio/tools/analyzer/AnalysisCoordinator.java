/*
 * Collects workspace files that need analysis into one queue per analysis type, and keeps a single
 * QueueAnalysisJob working through them. A POST_CHANGE resource listener walks each delta and
 * sends every changed file to the Refresh or Declarations queue. Projects without the nature may
 * get it auto-enabled by a ToggleNatureJob, and deleted or closed projects are purged by a
 * ProjectRemoveJob. While a remove job is unfinished, it is the blocking job that new analysis
 * jobs are scheduled after. During a mass addition the job is paused, then started or woken once
 * at the end instead of once per file; initialize must run before the queues exist.
 */
package com.lanrira.studio.tools.analyzer;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.control.IAnalysisListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * A class that manages different analysis queues and one analysis job working on them.
 * Thread-safe.
 */
public class AnalysisCoordinator implements IAnalysisCoordinator {
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Delta flag bits decoded only for trace output by getFlagsDescription; each bit is named by
	 * the string at the same index in TEST_FLAGS_NAMES.
	 */
	private static final int[] TEST_FLAGS = {
		IResourceDelta.CONTENT, IResourceDelta.MOVED_FROM, IResourceDelta.MOVED_TO, IResourceDelta.COPIED_FROM,
		IResourceDelta.OPEN, IResourceDelta.TYPE, IResourceDelta.SYNC, IResourceDelta.MARKERS,
		IResourceDelta.REPLACED,
		IResourceDelta.DESCRIPTION, IResourceDelta.ENCODING,
	};
	/**
	 * Read by index alongside TEST_FLAGS; the loop is bounded by TEST_FLAGS.length, so only that
	 * many names are ever printed.
	 */
	private static final String[] TEST_FLAGS_NAMES = {
		"CONTENT", "MOVED_FROM", "MOVED_TO", "COPIED_FROM",
		"OPEN", "TYPE", "SYNC", "MARKERS",
		"REPLACED",
		"DESCRIPTION", "ENCODING", "LOCAL_CHANGED",
	};
	/**
	 * Project-relative path; a project delta containing this member clears that project's cached
	 * relevance.
	 */
	private static final Path DOT_PROJECT_PATH = new Path(".project");

	/**
	 * Errors from markers delta are IMarker.SEVERITY_ERROR.
	 */
	private static final Integer SEVERITY_ERROR = IMarker.SEVERITY_ERROR;

	/**
	 * Set by initialize and cleared by dispose; dispose does nothing while false, and
	 * refreshWorkspace initializes lazily when it is false.
	 */
	private boolean initialized = false;

	/** Different queues according to the analysis type. */
	private final FileQueue[] resourceQueues = new FileQueue[IEclipseResourceAnalyzer.AnalysisType.values().length];

	/** a flag that indicates we are currently in the process of mass addition of resources to the queue */
	private boolean massAddition = false;

	/** the analysis job currently working on the queues */
	private QueueAnalysisJob currentJob = null;

	/** whether the current job was cancelled before it started running */
	private boolean currentJobCancelled = false;

	/** The job that blocks further analysis jobs after it (i.e. remove closed projects) */
	private AnalysisJob blockingJob = null;

	/** resource change listener, responsible to notify us whenever resources are added and/or changed */
	private IResourceChangeListener resourceChangeListener = null;

    /** Listener of workbench changes */
    private IWorkbenchListener workbenchListener = null;

	/** the lanriRa analyzer */
	private IEclipseResourceAnalyzer resourceAnalyzer = null;

	/** Analysis Listener for onward notifications */
	private IAnalysisListener analysisListener = null;

	/** cache of whether each project is relevant to us */
	private final Map<String, Boolean> projectRelevantCache = new HashMap<String, Boolean>();

	/** the running toggle nature job */
	private ToggleNatureJob toggleNatureJob = null;

	/**
	 * ConcurrentLinkedQueue lets the analysis job poll without the coordinator lock, and its
	 * weakly consistent iterator allows removal while iterating.
	 */
	private class FileQueue extends ConcurrentLinkedQueue<IFile> implements Queue<IFile> {
		/**
		 * Serialization
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Creates one empty queue per AnalysisType, indexed by ordinal, before registering the
	 * listeners, so an early event already finds the queues. The workspace listener receives
	 * POST_CHANGE events only, and the workbench listener disposes on shutdown.
	 */
	public void initialize() {
		if (logger.isTraceEnabled()) {
			logger.trace("Initializing analysis coordinator - registering resource change listener");
		}

		for (IEclipseResourceAnalyzer.AnalysisType analysisType : IEclipseResourceAnalyzer.AnalysisType.values()) {
			resourceQueues[analysisType.ordinal()] = new FileQueue();
		}

		// the resource delta is actually our project relationship listener,
		// it will notify us whenever new resources are added,
		// so we can wake up the analysis job
		resourceChangeListener = new ResourceChangeListener();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener,
				IResourceChangeEvent.POST_CHANGE);

        // register for workbench close event - we need to know when to shutdown
        workbenchListener = new WorkbenchCloseListener();
        PlatformUI.getWorkbench().addWorkbenchListener(workbenchListener);

        initialized = true;
	}

	/**
	 * Tears down in order: empties every queue so the job finds nothing more to poll, waits for an
	 * unfinished current job, then unregisters both listeners under the lock. An interrupted wait
	 * is logged and teardown continues.
	 */
	public void dispose() {
	    if (initialized) {
	        for (IEclipseResourceAnalyzer.AnalysisType analysisType : IEclipseResourceAnalyzer.AnalysisType.values()) {
	            getQueue(analysisType).clear();
	        }
	        // getResult stays null until the job finishes, so join is reached only for a job that
	        // is scheduled, sleeping or running.
	        if (currentJob != null && currentJob.getResult() == null) {
	            try {
	                currentJob.join();
	            } catch (InterruptedException e) {
	                logger.info("Analysis interrupted while disposing lanriRa analyzer");
	            }
	        }
	        synchronized (this) {
	            if (resourceChangeListener != null) {
	                ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
	                resourceChangeListener = null;
	            }
	            if (workbenchListener != null) {
	                PlatformUI.getWorkbench().removeWorkbenchListener(workbenchListener);
	                workbenchListener = null;
	            }
	        }
	        initialized = false;
	    }
	}

	/**
	 * Indexed by ordinal, matching initialize; yields null if called before initialize.
	 */
	private Queue<IFile> getQueue(IEclipseResourceAnalyzer.AnalysisType analysisType) {
		return resourceQueues[analysisType.ordinal()];
	}

	public void setResourceAnalyzer(IEclipseResourceAnalyzer resourceAnalyzer) {
		this.resourceAnalyzer = resourceAnalyzer;
	}

	/**
	 * Resolved lazily: the first call on which the workbench controller implements
	 * IAnalysisListener caches it. Until then it returns null and checks again on each later call.
	 */
	public IAnalysisListener getAnalysisListener() {
		if (analysisListener == null && Activator.getWorkbenchController() instanceof IAnalysisListener) {
			analysisListener = (IAnalysisListener)Activator.getWorkbenchController();
		}
		return analysisListener;
	}

    private class WorkbenchCloseListener implements IWorkbenchListener {

        public void postShutdown(IWorkbench workbench) {}

        /**
         * Disposes before the workbench closes and returns true, so shutdown is never vetoed.
         */
        public boolean preShutdown(IWorkbench workbench, boolean forced) {
            dispose();
            return true;
        }

    }

	private class ResourceChangeListener implements IResourceChangeListener {
		public void resourceChanged(IResourceChangeEvent event) {
			if (logger.isTraceEnabled()) {
				logger.trace("Handling resource changed event of type: " + event.getType() + ", delta:  " + event.getDelta());
			}
			IResourceDelta delta = event.getDelta();
			// Events without a delta are ignored.
			if (delta != null) {
				handleResourceChange(delta);
			}
		}
	}

	/**
	 * Accepts only resources whose project is open with the lanrira nature; files are queued
	 * directly and containers are walked recursively. Returns true if at least one file was newly
	 * queued. The debug branch is also taken for non-null resources that fail checkNature.
	 */
	public boolean addResourceToQueue(IResource resource, IEclipseResourceAnalyzer.AnalysisType analysisType) {
		boolean result = false;
		if (resource != null && checkNature(resource)) {
			if (resource instanceof IFile) {
				result = doAddResourceToQueue((IFile)resource, analysisType);
			} else {
				result = doAddMultipleResourcesToQueue(resource, analysisType);
			}
		} else {
			logger.debug("Null resource added");
		}
		return result;
	}

	/**
	 * True only for an open project with the lanrira nature. A CoreException counts as false.
	 */
	private boolean checkNature(IResource resource) {
		assert resource != null;
		boolean result = false;
		IProject project = resource.getProject();
		// A null project or a closed project yields false without querying natures.
		if (project != null && project.isOpen()) {
			try {
				result = project.hasNature("com.lanrira.studio.tools.lanriraNature");
			} catch (CoreException e) {
				logger.debug("Failed to check nature", e);
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Found resource with no project: " + resource.getName());
			}
		}
		return result;
	}

	private void checkAutoEnableNature(IProject project) {
		// The preference is tested first, so relevance, which may query the analyzer and fills the
		// cache, is computed only while auto-enable is on.
		if (Activator.getDefault().getPreferenceStore().getBoolean("com.lanrira.studio.tools.analysis.autoEnable") &&
				isProjectRelevant(project)) {
			enableNatureOnProject(project);
		}
	}

	/**
	 * Reuses an unfinished toggle job; if its addProject returns false the project is dropped this
	 * time and is only tried again on a later call. Otherwise a new job is created and scheduled
	 * with a 100 ms delay, during which later calls add to it instead of creating another.
	 */
	private void enableNatureOnProject(IProject project) {
		if (toggleNatureJob != null && toggleNatureJob.getResult() == null) {
			if (!toggleNatureJob.addProject(project)) {
				logger.debug("enableNatureOnProject: toggle nature job already locked, better luck next time");
			}
		} else {
			toggleNatureJob = new ToggleNatureJob();
			toggleNatureJob.addProject(project);
			toggleNatureJob.schedule(100);
		}
	}

	/**
	 * Memoized by project name. A project with the disabled nature, or with an unreadable
	 * description, is cached as irrelevant without asking the analyzer. An entry is dropped only
	 * when a delta touches that project's .project file.
	 */
	private boolean isProjectRelevant(IProject project) {
		Boolean result = projectRelevantCache.get(project.getName());
		if (result == null) {
			if (isProjectNatureDisabled(project)) {
				result = false;
			} else {
				result = resourceAnalyzer.isProjectRelevant(project);
			}
			projectRelevantCache.put(project.getName(), result);
		}
		return result;
	}

	/**
	 * A CoreException counts as disabled, so an unreadable description also blocks auto-enabling.
	 */
	private boolean isProjectNatureDisabled(IProject project) {
		boolean result = false;
		try {
			IProjectDescription description = project.getDescription();
			for (String natureId : description.getNatureIds()) {
				if("com.lanrira.studio.tools.lanriraNatureDisabled".equals(natureId)) {
					result = true;
					break;
				}
			}
		} catch (CoreException e) {
			logger.info("Checking natures of project " + project.getName() + " failed when checking for disabled nature, " + e);
			result = true;
		}
		return result;
	}

	/**
	 * Opens a mass addition only if none is active, so a call made inside another mass addition
	 * leaves closing it to the outer caller. A traversal failure is logged, files queued before it
	 * stay queued, and finishMassAddition still runs. Returns whether any file was newly queued.
	 */
	public synchronized boolean handleResourceChange(IResourceDelta resourceDelta) {
		boolean result = false;
		if (resourceDelta != null) {
			boolean didMass = false;
			if (!massAddition) {
				startMassAddition();
				didMass = true;
			}
			ResourceDetltaAdder adder = new ResourceDetltaAdder();
			try {
				resourceDelta.accept(adder);
			} catch (CoreException e) {
				logger.debug("Failed to traverse resource", e);
			}
			if (didMass) {
				finishMassAddition();
			}
			result = adder.added;
		} else {
			logger.debug("Null resourceDelta added");
		}
		return result;
	}

	/**
	 * visit returns whether to descend. Folders and the root descend, and projects descend only
	 * when open with the lanrira nature. A derived resource is skipped together with its subtree.
	 */
	private class ResourceDetltaAdder implements IResourceDeltaVisitor {
		/**
		 * Becomes true once any visited file is newly queued; read after accept returns.
		 */
		private boolean added = false;

		/**
		 * Files get a destination type from their delta, and a null type means the change is
		 * ignored. Folders and the root always descend. Derived resources are never queued, and
		 * their subtree is not visited.
		 */
		public boolean visit(IResourceDelta delta) throws CoreException {
			boolean result = false;
			IResource currResource = delta.getResource();
			if (!currResource.isDerived()) {
				if (currResource instanceof IFile) {
					IEclipseResourceAnalyzer.AnalysisType destinationAnalysisTypeForFile = getDestinationAnalysisTypeForFile(delta);
					if (destinationAnalysisTypeForFile != null) {
						added |= doAddResourceToQueue((IFile) currResource, destinationAnalysisTypeForFile);
					}
				} else if (currResource instanceof IProject) {
					IProject project = (IProject)currResource;
					// For an open project, the .project check runs before descent is decided.
					// Without the nature, auto-enable is tried and the children are skipped. A
					// closed project is removed when it no longer exists or when the remove-closed
					// preference is on.
					if (project.isOpen() && project.exists()) {
						checkDotProjectChange(delta);
						result = checkNature(currResource);
						if (!result) {
							checkAutoEnableNature(project);
						}
					} else if (!project.exists() || isRemoveClosedProjects()) {
						removeProject(project);
					}
				} else {
					result = true;
				}
			}
			return result;
		}

		private void checkDotProjectChange(IResourceDelta delta) {
			// findMember takes a path relative to the project, so this matches the description
			// file at the project root.
			IResourceDelta dotProject = delta.findMember(DOT_PROJECT_PATH);
			if (dotProject != null) {
				String projectName = ((IProject)delta.getResource()).getName();
				projectRelevantCache.remove(projectName);
			}
		}

		/**
		 * SYNC in any combination suppresses analysis; otherwise COPIED_FROM sends the file only
		 * to Refresh.
		 */
		private static final int IGNORE_ALWAYS_FLAGS = IResourceDelta.SYNC;
		private static final int REFRESH_ONLY_FLAGS = IResourceDelta.COPIED_FROM;

		/**
		 * ADDED or REMOVED maps to Refresh whatever the flags, and other kinds besides CHANGED
		 * return null. CHANGED with flags exactly MARKERS is decided by marker severity. Example:
		 * CONTENT|MARKERS is not exactly MARKERS, so it is decided by flags and yields
		 * Declarations.
		 */
		private IEclipseResourceAnalyzer.AnalysisType getDestinationAnalysisTypeForFile(IResourceDelta delta) {
			assert delta.getResource() instanceof IFile;

			if (logger.isTraceEnabled()) {
				logger.trace(String.format("Checking delta file: %s, kind: %d, flags: 0x%X %s",
						delta.getResource().getName(), delta.getKind(), delta.getFlags(), getFlagsDescription(delta.getFlags())));
			}

			IEclipseResourceAnalyzer.AnalysisType result = null;
			boolean checkFlags = false;
			switch (delta.getKind()) {
			case IResourceDelta.ADDED:
			case IResourceDelta.REMOVED:
				//added or removed file - just refresh
				result = IEclipseResourceAnalyzer.AnalysisType.Refresh;
				break;
			case IResourceDelta.CHANGED:
				checkFlags = true;
				break;
			}
			if (checkFlags) {
				int flags = delta.getFlags();
				if (flags == IResourceDelta.MARKERS) {
					//markers change
					result = getDestinationAnalysisTypeByMarkersDelta(delta.getMarkerDeltas());
				} else {
					//other flags change
					result = getDestinationAnalysisTypeByFlags(flags);
				}
			}
			return result;
		}

		/**
		 * Produces, for example, "(CONTENT + MARKERS)" when both bits are set, or an empty string
		 * when no bit of TEST_FLAGS is set.
		 */
		private String getFlagsDescription(int flags) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (int i = 0; i < TEST_FLAGS.length; ++i) {
				if ((flags & TEST_FLAGS[i]) != 0) {
					if (first) {
						sb.append('(');
						first = false;
					} else {
						sb.append(" + ");
					}
					sb.append(TEST_FLAGS_NAMES[i]);
				}
			}
			if (!first) {
				sb.append(')');
			}
			return sb.toString();
		}

		/**
		 * Examples: CONTENT gives Declarations; CONTENT|COPIED_FROM gives Refresh; SYNC|CONTENT
		 * gives null. Flags of zero pass both tests and give Declarations.
		 */
		private IEclipseResourceAnalyzer.AnalysisType getDestinationAnalysisTypeByFlags(int flags) {
			IEclipseResourceAnalyzer.AnalysisType result = null;
			if ((flags & IGNORE_ALWAYS_FLAGS) == 0) {
				if ((flags & REFRESH_ONLY_FLAGS) != 0) {
					result = IEclipseResourceAnalyzer.AnalysisType.Refresh;
				} else {
					result = IEclipseResourceAnalyzer.AnalysisType.Declarations;
				}
			}
			return result;
		}

		/**
		 * Returns Declarations at the first marker delta with error severity. Otherwise it returns
		 * null, so marker changes without errors, including an empty array, cause no analysis.
		 * Integer.equals matches only an Integer attribute with that value.
		 */
		private IEclipseResourceAnalyzer.AnalysisType getDestinationAnalysisTypeByMarkersDelta(IMarkerDelta[] markerDeltas) {
			IEclipseResourceAnalyzer.AnalysisType result = null;
			for (IMarkerDelta markerDelta : markerDeltas) {
				Object severity = markerDelta.getAttribute(IMarker.SEVERITY);
				if ((severity != null) && SEVERITY_ERROR.equals(severity)) {
					//we have an error in markers
					result = IEclipseResourceAnalyzer.AnalysisType.Declarations;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Bracketed like handleResourceChange: the job is paused for the walk and kicked once at the
	 * end, only if this call opened the mass addition.
	 */
	private synchronized boolean doAddMultipleResourcesToQueue(IResource resource, IEclipseResourceAnalyzer.AnalysisType analysisType) {
		boolean didMass = false;
		ResourceAdder resourceAdder = new ResourceAdder(analysisType);
		if (!massAddition) {
			startMassAddition();
			didMass = true;
		}
		try {
        	resource.accept(resourceAdder);
        } catch (CoreException e) {
        	logger.debug("Failed to traverse resource", e);
        }
        if (didMass) {
        	finishMassAddition();
        }
		return resourceAdder.added;
	}

	private class ResourceAdder implements IResourceVisitor {
		private boolean added = false;
		private final IEclipseResourceAnalyzer.AnalysisType analysisType;

		public ResourceAdder(IEclipseResourceAnalyzer.AnalysisType analysisType) {
			this.analysisType = analysisType;
		}

		/**
		 * Descends into every container and offers every file. Unlike the delta visitor, it still
		 * enters derived folders; derived files are dropped by doAddResourceToQueue.
		 */
		public boolean visit(IResource resource) throws CoreException {
			boolean result = false;
			if (resource instanceof IFile) {
				added |= doAddResourceToQueue((IFile)resource, analysisType);
			} else {
				result = true;
			}
			return result;
		}
	}

	/**
	 * Queues a non-derived file once per type: a file already in that queue is skipped and reports
	 * false, though the same file may sit in several type queues. Outside a mass addition each new
	 * file triggers handleQueueChange at once. contains is a linear scan of the queue.
	 */
	private synchronized boolean doAddResourceToQueue(IFile resource, IEclipseResourceAnalyzer.AnalysisType analysisType) {
		boolean result = false;
		if (resource.isDerived()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Ignoring derived resource: " + resource);
			}
		} else {
			Queue<IFile> targetQueue = getQueue(analysisType);
			if (targetQueue.contains(resource)) {
				if (logger.isTraceEnabled()) {
					logger.trace("Skipping existing file in " + analysisType + " queue: " + resource);
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Adding file to " + analysisType + " queue: " + resource);
				}
				result = true;
				targetQueue.add(resource);

				// if we are in the middle of mass addition (such as project initial indexing)
				// no need to notify of each file added individually
				if (!massAddition) {
					handleQueueChange();
				}
			}
		}
		return result;
	}

	/**
	 * Clears the flag even without a matching start, and kicks the job only if some queue holds
	 * work.
	 */
	public synchronized void finishMassAddition() {
		massAddition = false;
		if (!isAllQueuesEmpty()) {
			handleQueueChange();
		}
	}

	public int getQueueSize(IEclipseResourceAnalyzer.AnalysisType analysisType) {
		return getQueue(analysisType).size();
	}

	public boolean isAllQueuesEmpty() {
		boolean result = true;
		for (IEclipseResourceAnalyzer.AnalysisType analysisType : IEclipseResourceAnalyzer.AnalysisType.values()) {
			if (!getQueue(analysisType).isEmpty()) {
				result = false;
				break;
			}
		}
		return result;
	}

	public boolean isQueueEmpty(IEclipseResourceAnalyzer.AnalysisType analysisType) {
		return getQueue(analysisType).isEmpty();
	}

	/**
	 * Unsynchronized poll that returns null when the queue is empty; the analysis job can drain
	 * while other threads add.
	 */
	public IFile popResourceFromQueue(IEclipseResourceAnalyzer.AnalysisType analysisType) {
		IFile result = getQueue(analysisType).poll();
		return result;
	}

	public synchronized int getTotalQueueSize() {
		int result = 0;
		for (IEclipseResourceAnalyzer.AnalysisType analysisType : IEclipseResourceAnalyzer.AnalysisType.values()) {
			result += getQueue(analysisType).size();
		}
		return result;
	}

	/**
	 * Asks the current job to sleep before raising the flag; handleQueueChange later wakes it or
	 * replaces it.
	 */
	public synchronized void startMassAddition() {
		pauseCurrentJob();
		massAddition = true;
	}

	private void pauseCurrentJob() {
		if (currentJobRunning()) {
			currentJob.sleep();
		}
	}

	private boolean currentJobRunning() {
		// Running here means not finished (null result) and not cancelled by cancelCurrentJob.
		if (currentJob != null && currentJob.getResult() == null && !currentJobCancelled) {
			return true;
		}
		return false;
	}

	private void cancelCurrentJob() {
		if (currentJobRunning()) {
			// Job.cancel returns true only if the job was stopped before it started; a job already
			// executing returns false and keeps counting as running.
			currentJobCancelled = currentJob.cancel();
		}
	}

	/**
	 * Drops the reference once the blocking job has a result, so a finished remove job no longer
	 * delays new analysis jobs.
	 */
	private boolean hasBlockingJob() {
		boolean result = false;
		if (blockingJob != null) {
			if (blockingJob.getResult() != null) {
				blockingJob = null;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A finished or cancelled job is replaced by a new one, scheduled after an unfinished blocking
	 * job if one exists. A sleeping job is moved behind the blocking job or woken. A job that is
	 * waiting or executing is left alone, since it keeps polling the queues.
	 */
	private synchronized void handleQueueChange() {
		if (currentJob != null && !currentJobRunning()) {
			currentJob = null;
		}
		if (currentJob == null) {
			currentJob = new QueueAnalysisJob(this, resourceAnalyzer);
			currentJobCancelled = false;
			if (hasBlockingJob()) {
				currentJob.scheduleAfter(blockingJob);
			} else {
				currentJob.schedule();
			}
		} else if (currentJob.getState() == Job.SLEEPING) {
			if (hasBlockingJob()) {
				currentJob.scheduleAfter(blockingJob);
			} else {
				currentJob.wakeUp();
			}
		}
	}

	/**
	 * Until the dont-show-welcome preference is true, the call only initializes.
	 */
	public void refreshWorkspace() {
		if (!initialized) {
			initialize();
		}

		// skip the refresh until the welcome screen has been shown
        if (Activator.getDefault().getPreferenceStore().getBoolean("com.lanrira.studio.tools.user.dontShowWelcome")) {
			doRefreshWorkspace();
        } else if (logger.isTraceEnabled()) {
            logger.trace("Welcome still not shown, skipping the refresh for now");
		}
	}

	/**
	 * Walks every open project inside one mass addition: projects with the nature are queued for
	 * Refresh, and the others are checked for auto-enable. The nested
	 * doAddMultipleResourcesToQueue calls see massAddition already set and leave finishing to this
	 * method.
	 */
	private synchronized void doRefreshWorkspace() {
		if (logger.isTraceEnabled()) {
			logger.trace("Refreshing workspace");
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject[] projects = workspace.getRoot().getProjects();
		if (projects != null) {
			startMassAddition();
			for (IProject project : projects) {
				if (project.isOpen() && project.exists()) {
					if (checkNature(project)) {
						doAddMultipleResourcesToQueue(project, IEclipseResourceAnalyzer.AnalysisType.Refresh);
					} else {
						checkAutoEnableNature(project);
					}
				}
			}
			finishMassAddition();
		}
	}

	/**
	 * Makes the new remove job the blocking job, purges the project's files from all queues, and
	 * cancels an analysis job that has not started yet. Its post-work clears blockingJob only if
	 * no later removal has replaced it, then restarts analysis if any files remain.
	 */
	public void removeProject(IProject project) {
		final ProjectRemoveJob job = new ProjectRemoveJob(this, resourceAnalyzer, project);
		blockingJob = job;
		job.addPostWorkRunnable(new Runnable() {
			public void run() {
				if (blockingJob == job) {
					blockingJob = null;
				}
				if (!isAllQueuesEmpty()) {
					//start a new job in order to also inspect other projects and anything that were added after the remove job
					handleQueueChange();
				}
			}
		});
		removeProjectResourcesFromQueues(project);
		cancelCurrentJob();
		// A job cancelled before it ran never runs its post-work, so the remove job starts at once.
		if (currentJobRunning()) {
			job.scheduleAfter(currentJob);
		} else {
			job.schedule();
		}
	}

	private synchronized void removeProjectResourcesFromQueues(IProject project) {
		for (IEclipseResourceAnalyzer.AnalysisType analysisType : IEclipseResourceAnalyzer.AnalysisType.values()) {
			removeProjectResourcesFromQueue(project, getQueue(analysisType));
		}
	}

	/**
	 * Removing while iterating relies on ConcurrentLinkedQueue's weakly consistent iterator; files
	 * are matched by their owning project.
	 */
	private synchronized void removeProjectResourcesFromQueue(IProject project, Queue<IFile> queue) {
		for (IResource currResource : queue) {
			if (project.equals(currResource.getProject())) {
				queue.remove(currResource);
			}
		}
	}

	private boolean isRemoveClosedProjects() {
		// Read on each call, so a change to the preference applies to the next closed-project
		// delta.
		boolean result = Activator.getDefault().getPreferenceStore().getBoolean("com.lanrira.studio.tools.analysis.removeClosedProjects");
		return result;
	}
}

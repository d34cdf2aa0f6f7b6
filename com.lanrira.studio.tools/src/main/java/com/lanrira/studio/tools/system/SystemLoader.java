/*
 * Starts the application context with progress reporting: load() uses a modal progress dialog when
 * a shell is up and otherwise schedules the job, and both paths end in doRun. doRun has the shared
 * SystemToolsContext create the packages manager, and starts the context only if a runnable
 * package exists. When the load succeeds it wires the workbench controller, can reindex and
 * refresh, and reopens views that were hidden while an earlier context was unloaded.
 * viewsToRestore carries those views from unloadViews to restoreViews across the reload.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.system.ContextLoadingException;
import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.LanriraJob;
import com.lanrira.studio.tools.util.PlatformUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Eclipse job that builds the lanriRa application context. It runs either inside a modal progress
 * dialog or as a scheduled background job.
 */
public class SystemLoader extends LanriraJob {
	
	private final Log logger = LogFactory.getLog(getClass());
	
	private final SystemToolsContext toolsContext;
	
	/**
	 * Maps a view id to the page it was hidden from. closeView fills it only for views marked for
	 * restore, unloadViews empties it before filling and restoreViews empties it after showing.
	 */
	private final Map<String, IWorkbenchPage> viewsToRestore = new HashMap<String, IWorkbenchPage>(); 

	public SystemLoader(SystemToolsContext toolsContext) {
		super("Loading lanriRa");
		this.toolsContext = toolsContext;
	}
	
	public void load() throws InvocationTargetException, InterruptedException {
		Shell activeShell = PlatformUtils.findStartedShell();
		if (activeShell != null) {
			ProgressMonitorDialog pd = new ProgressMonitorDialog(activeShell);
			// With fork=false doRun runs on the calling UI thread, and cancelable=false gives no
			// cancel button, so the dialog blocks until loading ends.
			pd.run(false, false, asRunnableWithProgress());
		} else {
			schedule();
		}
	}
	
	private IRunnableWithProgress asRunnableWithProgress() {
		IRunnableWithProgress result = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				doRun(monitor);
			}
		};
		return result;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus result = doRun(monitor);
		return result;
	}
	
	private IStatus doRun(IProgressMonitor monitor) {
		IStatus result = Status.OK_STATUS;
		// The ticks add up to 1000 only on the runnable-package path (100+200+600+100); without a
		// runnable package only 400 are reported.
		monitor.beginTask("Starting lanriRa...", 1000);
		
		if (logger.isDebugEnabled()) {
			logger.debug("-- lanriRa starting up...");
		}
		
		monitor.worked(100);
		IToolsPackagesManager packagesManager = toolsContext.initPackagesManager();
		
		monitor.worked(200);
		if (packagesManager.hasRunnablePackage()) {

			startSpring();
			monitor.worked(600);

			if (toolsContext.getContext() != null && packagesManager.hasValidPackages()) {
				postGoodLoading();
			}
		} else {
			showInstallationError();
		}
		
		monitor.worked(100);
		Activator.getDefault().showIntro();
		return result;
	}
	
	private boolean startSpring() {
		boolean result = false;
		logger.info(">> Loading application context...");
		
		// Reloading replaces an existing context, so its views are hidden and the old context is
		// unloaded before initContext creates a new one.
		if (toolsContext.getContext() != null) {
			unloadContext();
		}
		
		ILanriraContext context = toolsContext.initContext();
		boolean error = false;
		
		// 1st try
		try {
			result = doStartSpring(context);
		} catch (Throwable t) {
			error = true;
			logger.warn("Failed to load context", t);
		}
		
		// A second attempt runs only if the first threw and the state location could be deleted;
		// it reuses the same context object once the stored state is gone.
		if (error && nukeStateLocation()) {
			logger.info("Trying to load context again");
			try {
				// 2nd try
				result = doStartSpring(context);
			} catch (Throwable t) {
				error = true;
				logger.warn("Failed to load context", t);
			}
		}
		
		if (result) {
			logger.info(">> Application context loaded successfully");
		} else {
			context = null;
			logger.info(">>  Application context  loading failed, system not operatinal");
			// The error dialog appears only when an attempt threw; a load that finished without
			// valid packages just logs. If the retry succeeds, result is true and no dialog shows
			// even though error stays set.
			if (error) {
				PlatformUtils.showErrorMessage("lanriRa failed to load properly. Please contact the lanriRa support team.");
			}
		}
		
		return result;
	}
	
	private boolean nukeStateLocation() {
		boolean result = false;
		try {
			IPath stateLocation = LanriraCorePlugin.getDefault().getStateLocation();
			File stateDir = stateLocation.toFile();
			// deleteQuietly returns false instead of throwing when the directory can't be removed,
			// and that skips the retry.
			result = FileUtils.deleteQuietly(stateDir);
		} catch (Throwable t) {
			logger.warn("nukeStateLocation - failed", t);
		}
		return result;
	}
	
	private boolean doStartSpring(ILanriraContext context) throws ContextLoadingException {
		boolean result = false;
		context.load(Activator.getDefault().getBundle().getBundleContext());
		// Success means the packages manager reports valid packages after load, not merely that
		// load returned.
		result = toolsContext.getPackagesManager().hasValidPackages();
		return result;
	}
	
	private void unloadContext() {
		unloadViews();
		toolsContext.getContext().unload();
	}
	
	private void unloadViews() {
		// Views are workbench UI, so they are closed synchronously on the UI thread before the
		// context is unloaded.
		PlatformUtils.runUISync(new Runnable() {
			public void run() {
				viewsToRestore.clear();
				// Only the navigator is remembered for reopening; the visualizer is hidden and
				// stays closed.
				closeView("com.lanrira.studio.tools.navigator", true);
				closeView("com.lanrira.studio.tools.visualizer", false);
			}
		});
	}
	
	private void closeView(String viewId, boolean restore) {
		IWorkbenchWindow[] workbenchWindows = Activator.getDefault().getWorkbench().getWorkbenchWindows();
		for (IWorkbenchWindow window : workbenchWindows) {
			IWorkbenchPage[] pages = window.getPages();
			for (IWorkbenchPage page : pages) {
				IViewPart view = page.findView(viewId);
				if (view != null) {
					page.hideView(view);
					if (restore) {
						// Keyed by view id, so if the view is open on several pages only the last
						// page visited is kept.
						viewsToRestore.put(viewId, page);
					}
				}
			}
		}
	}
	
	private void postGoodLoading() {
		
		// Must run before the refresh below, because it fetches the analysis coordinator from the
		// new context.
		toolsContext.initWorkbenchController();
		
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		boolean startupReindex = preferenceStore.getBoolean("com.lanrira.studio.tools..search.startupReindex");
		boolean startupRefresh = preferenceStore.getBoolean("com.lanrira.studio.tools.analysis.startupRefresh");
		
		if (startupReindex) {
			IModelRepository modelRepository = (IModelRepository) toolsContext.getContext().getBean("ModelRepository");
			if (modelRepository == null) {
				logger.error("Failed to get modelRepository");
			} else {
				modelRepository.reindexRepository();
			}
		}
		
		if (startupRefresh) {
			toolsContext.getAnalysisCoordinator().refreshWorkspace();
		}
		
		restoreViews();
	}
	
	private void restoreViews() {
		if (!viewsToRestore.isEmpty()) {
			PlatformUtils.runUISync(new Runnable() {

				public void run() {
					for (String viewId : viewsToRestore.keySet()) {
						IWorkbenchPage page = viewsToRestore.get(viewId);
						
						// A view that can't be reopened is logged at trace level only and doesn't
						// stop the others.
						try {
							if (page != null) {
								page.showView(viewId);
							}
						} catch(Throwable t) {
							if (logger.isTraceEnabled()) {
								logger.trace("Failed to resotre view " + viewId);
							}
						}
					}
					viewsToRestore.clear();
				}
				
			});
		}
	}
	
	private void showInstallationError() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null) {
			// Runs later on the UI thread and does nothing when no workbench window is active.
			workbench.getDisplay().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
					if (window != null) {
						toolsContext.getPackagesManager().preShowIntro();
					}
				}
				
			});
		}
	}

}

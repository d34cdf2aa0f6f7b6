package com.lanrira.studio.tools;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.tools.analyzer.IAnalysisCoordinator;
import com.lanrira.studio.tools.common.LogController;
import com.lanrira.studio.tools.control.IWorkbenchController;
import com.lanrira.studio.tools.navigator.view.NavigatorViewPart;
import com.lanrira.studio.tools.system.IToolsPackagesManager;
import com.lanrira.studio.tools.system.SystemLoader;
import com.lanrira.studio.tools.system.SystemToolsContext;
import com.lanrira.studio.tools.user.GettingStartedDialog;
import com.lanrira.studio.tools.user.ReleaseNotesDialog;
import com.lanrira.studio.tools.user.TipsDialog;
import com.lanrira.studio.tools.util.PlatformUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin implements IStartup {

	/**
	 * The plug-in logger.
	 */
	private Log logger=null;

	/** 
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID="com.lanrira.studio.tools"; 
	
	/** 
	 * The lanriRa icon path
	 */
	private static final String LANRIRA_ICON="/icons/full/etool16/lanrira.png";
	
	/**
	 * Set by showIntro. Until it is true, runAfterLoading queues its runnables instead of running
	 * them.
	 */
	private boolean loaded=false;

	// The shared instance
	private static Activator plugin;

	/** 
	 * The class that managed the logging and exceptions.
	 */
	private LogController logController=null;

	/**
	 * The new tools context
	 */
	private final SystemToolsContext toolsContext=new SystemToolsContext(); 

	/**
	 * Was the intro already shown. 
	 */
	private boolean introShown=false;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.
	 * BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The base start must complete first. The shared instance is set before loading so that
		// getDefault works during SystemLoader.load.
		super.start(context);
		plugin = this;
		// Load failures are only logged, not rethrown, so the bundle still starts if lanriRa fails
		// to load.
		try {
			setLoggingLevels();
			registerProcessFamily(context.getBundle());
			startWithProgress();
		}
		catch (Throwable  t)  {
			logger.warn("Failed to load lanriRa",t);
		}			
	}

	
	/* (non-Javadoc)
	 * Display an error message to the user. 
	 */
	public void showErrorMessage(final String message) {
			PlatformUtils.showErrorMessage(message);
	}
	
	/**
	 * Clears introShown so that the intro sequence can run again after the reload.
	 */
	public void restart() {
		try {
			introShown=false;
			startWithProgress();
		}
		catch (Throwable  t)  {
			showErrorMessage("lanriRa Loading Failed. Please restart your Eclipse workbench.");
			logger.warn("Failed to load lanriRa",t);
		}			
	}


	/**
	 * Load the system.
	 */
	private void startWithProgress() throws InvocationTargetException, InterruptedException {
		SystemLoader loader=new SystemLoader(toolsContext);
		loader.load();
	}

	public void doStart(IProgressMonitor monitor) {
	}

	/**
	 * Set the logging levels of the system.
	 */
	private void setLoggingLevels() {
		logController=new LogController();
		logger=LogFactory.getLog(this.getClass());
	}


	/**
	 * Get the controller that manage the logging.
	 * @return The controller for logging.
	 */
	public LogController getLogController() {
		return this.logController;
	}

	

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault returns null while shutdown is in
		// progress.
		plugin = null;
		logger.info("stop command issued, shutting down context");		
		super.stop(context);

		if (toolsContext!=null) {
			toolsContext.stop();
		}
	}

	/**
	 * Returns the shared instance.
	 * @return The activator.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Get a bean by name.
	 * @param beanName The name of the bean.
	 * @return The bean object.
	 */
	public static Object getBean(String beanName) {
		// Returns null when the lookup throws. Callers must check for null. The assert only runs
		// when assertions are enabled.
		Object result=null;
		assert plugin.toolsContext.hasContext();
		try {
			result=plugin.toolsContext.getContext().getBean(beanName);
		}
		catch(Exception e) {
			plugin.logger.error("Failed to get bean "+beanName,e);
		}
		return result;
	}



	/**
	 * Get the workbench controller.
	 * @return The workbench controller.
	 */
	public static IWorkbenchController getWorkbenchController() {
		return plugin.toolsContext.getWorkbenchController();	
	}
	
	/**
	 * Get the analysis coordinator.
	 * @return The analysis coordinator.
	 */
	public static IAnalysisCoordinator getAnalysisCoordinator() {
		assert plugin.toolsContext.getAnalysisCoordinator()!=null;
		return plugin.toolsContext.getAnalysisCoordinator();
	}
	


	/**
	 * Get the navigator view part.
	 * @param visible Show the view if hidden, but only if it's open-able.
	 * @return The navigator view part
	 */
	public NavigatorViewPart getNavigator(boolean visible) {
		NavigatorViewPart result=(NavigatorViewPart)PlatformUtils.getView("com.lanrira.studio.tools.navigator",visible);
		return result;
	}

	/**
	 * Get the application context.
	 * @return The context.
	 */
	public ILanriraContext getContext() {
		return toolsContext.getContext();
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() { 
		showIntro();
	}

	
	/**
	 * Marks loading as done and runs the queued runnables on the calling thread before deciding
	 * whether to show the intro.
	 */
	public void showIntro() {
		synchronized (this) {
			loaded=true;
		}
		runPostLoadRunnables();
			
		if (!introShown && toolsContext.hasContext()) {

			final IWorkbench workbench=PlatformUI.getWorkbench();
			
			if (workbench!=null) {
				
				// introShown is checked again inside the posted runnable, because it may have been
				// set between posting and running.
				workbench.getDisplay().asyncExec(new Runnable() {
	
					public void run() {
						
						IWorkbenchWindow window=workbench.getActiveWorkbenchWindow();
						
						if (window!=null) {
							if (!introShown) {
								handleShowIntro();
							}
						}
					}
				});
			}
		}
	}

	
	/**
	 * The installer property decides what is shown. "true" shows nothing and leaves introShown
	 * false. "false" prompts for a restart. Absent or any other value shows the intro. Nothing is
	 * shown unless preShowIntro returns true.
	 */
	private void  handleShowIntro() {
		// not re-entrant
		synchronized(System.class) {
			String installing=System.getProperty("com.nwiresoftware.lanrira.installer.installing");
			if (!"true".equals(installing) && toolsContext.hasContext()) {
				introShown=true;
				if (toolsContext.getPackagesManager().preShowIntro()) {
					if ("false".equals(installing)) {
						doShowRestart();
					}
					else {
						doShowIntro();
					}
				}
			}
		}
	}

	/**
	 * Shows the welcome dialog unless the user turned it off. Otherwise shows the release notes,
	 * and shows tips only if no release notes were shown.
	 */
	private void doShowIntro() {
		IPreferenceStore p = getPreferenceStore();
		boolean dontShowWelcome = p.getBoolean("com.lanrira.studio.tools.user.dontShowWelcome");
		if (!dontShowWelcome) {
			GettingStartedDialog.openDefault();
		}
		else {
			boolean shown=doShowReleaseNotes();
			if (!shown) {
				doShowTips();
			}
		}
	}
	
	private void doShowTips() {
		if (TipsDialog.shouldShow()) {
			TipsDialog.openDefault();
		}
	}
	
	/**
	 * Shows the release notes once per version, when the stored last-shown version differs from
	 * the current one. Returns true if the dialog was opened.
	 */
	private boolean doShowReleaseNotes() {
		boolean result=false;
		IPreferenceStore preferenceStore=getPreferenceStore();
		String lastVersionShown=preferenceStore.getString("com.lanrira.studio.tools.user.lastReleaseNotesShown");
		String currentVersion=getLanriraVersion();
		
		if (currentVersion==null || !currentVersion.equals(lastVersionShown)) {
			result=true;
			ReleaseNotesDialog.openDefault();
			if (currentVersion!=null) {
				preferenceStore.setValue("com.lanrira.studio.tools.user.lastReleaseNotesShown",currentVersion);
			}
		}
		return result;
	}
	
	private void doShowRestart() {
		boolean restart=MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"lanriRa", "Please restart your Eclipse IDE before using lanriRa. Restart Eclipse now?");			
		if (restart) {
			PlatformUI.getWorkbench().restart();
		}
	}
	
	
	/**
	 * Returns the highest Bundle-Version among the lanriRa bundles. Returns "Unknown" if none match
	 * or the lookup fails, so the result is never null.
	 */
	public String getLanriraVersion() { 
		String result=null;
		try {
			final Bundle [] bundles=LanriraCorePlugin.getDefault().getBundle().getBundleContext().getBundles();
			for (Bundle currBundle: bundles) {
				String symbolicName=currBundle.getSymbolicName();
				if (symbolicName==null) {
					continue;
				}
				 
				 // The name must contain "lanrira" after its first character and must not contain
				 // "installer" after its first character. For example, "com.lanrira.studio.core"
				 // matches because indexOf gives 4.
				 if (symbolicName.indexOf("lanrira")>0 && symbolicName.indexOf("installer")<=0) {
					final String currVersion=currBundle.getHeaders().get("Bundle-Version");
					 // compareVersions returns true only when currVersion is newer, so result ends
					 // up as the highest version.
					 if (result==null || compareVersions(result,currVersion)) {
						 result=currVersion;
					 }
				 }
			}
		}
		catch( Throwable t) {
			logger.info("Failed to get version",t);
		}
		if (result==null) {
			result="Unknown";
		}
		return result;
	}
	
	
	/**
	 * Returns true only if compare is newer than base at the first differing dot-separated token,
	 * comparing the tokens as numbers. For example, base "3.2.1" and compare "3.10.0" give 2<10,
	 * which is true. If one version is a prefix of the other ("1.2" and "1.2.1"), the result is
	 * false.
	 */
	private boolean compareVersions(String base, String compare) {
		boolean result=false;
		if (!base.equals(compare)) {
			final StringTokenizer baseSt=new StringTokenizer(base,".");
			final StringTokenizer compareSt=new StringTokenizer(compare,".");
			while (baseSt.hasMoreTokens() && compareSt.hasMoreTokens()) {
				final String baseToken=baseSt.nextToken();
				final String compareToken=compareSt.nextToken();
				if (!baseToken.equals(compareToken)) {
					long baseVer=toNumber(baseToken);
					long compareVer=toNumber(compareToken);
					result=baseVer<compareVer;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Any token that does not parse as a long, such as a text qualifier or an overflowing number,
	 * counts as 0.
	 */
	private long toNumber(String shortVer) {
		long result=0;
		try {
			result=Long.valueOf(shortVer);
		}
		catch(Throwable t) {
			// do nothing
		}
		return result;
	}
		
	/**
	 * Get the packages manager of the system.
	 * @return The packages manager of the system.
	 */
	public IToolsPackagesManager getPackagesManager() {
		return this.toolsContext.getPackagesManager();
	}
	
	/**
	 * Registers the icon that the progress view shows for jobs in the PLUGIN_ID family. A missing
	 * or unreadable icon is only logged.
	 */
	private void registerProcessFamily(Bundle bundle) {
		URL iconUrl=bundle.getResource(LANRIRA_ICON);
		
      if (iconUrl!=null) {
			ImageDescriptor icon=ImageDescriptor.createFromURL(iconUrl);
	      if (icon!=null) {
	    	  getWorkbench().getProgressService().registerIconForFamily(
			      icon, PLUGIN_ID);
	      }
	      else {
	      	logger.info("Failed to load lanriRa icon from file");
	      }
      }
      else {
      	logger.info("Failed to find lanriRa icon in bundle");
      }
	}

	/**
	 * Is the analysis loaded.
	 * @return True if loaded.
	 */
	public boolean isLoaded() {
		return loaded;
	}
	

	private List<Runnable> postLoadRunnables=null;

	/**
	 * A null runnable is ignored. Once loaded, the runnable runs at once on the caller's thread.
	 * Before that, it is queued until showIntro. With requiresUI, the runnable is posted to the UI
	 * thread instead of being run directly.
	 */
	public void runAfterLoading(Runnable runnable,boolean requiresUI) {
		Runnable packagedRunnable=null;
		if (runnable!=null) {
			// create a UI runnable if required
			if (requiresUI) {
				packagedRunnable=createUIRunnable(runnable);
			}
			else {
				packagedRunnable=runnable;
			}
			if (packagedRunnable!=null) {
				boolean runNow;
				synchronized (this) {
					runNow=loaded;
					// add it to the pending list
					if (!runNow) {
						if (postLoadRunnables==null) {
							postLoadRunnables=new ArrayList<Runnable>(1);
						}
						postLoadRunnables.add(packagedRunnable);
					}
				}
				// already loaded? run it
				if (runNow) {
					packagedRunnable.run();
				}
			}
		}
	}
	
    /**
     * Wraps the runnable so that it is posted asynchronously to the UI thread. It is skipped when
     * getWorkbench returns null.
     */
    private Runnable createUIRunnable(final Runnable runnable)
	{
		Runnable result=new Runnable() {
			public void run() {
				// send the UI notification
				final IWorkbench workbench=PlatformUI.getWorkbench();
				if (workbench!=null) {
					workbench.getDisplay().asyncExec(runnable);
				}
			}
		};
		return result;
	}
    
    private void runPostLoadRunnables() {
    	if (postLoadRunnables!=null) {
    		for (Runnable runnable:postLoadRunnables) {
    			runnable.run();
    		}
    	}
    }
	
}

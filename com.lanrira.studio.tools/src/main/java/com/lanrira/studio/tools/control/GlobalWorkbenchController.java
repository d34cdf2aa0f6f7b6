/*
 * Keeps one WorkbenchWindowController per open workbench window and forwards listener
 * registration, analysis events and refresh requests to them. initialize creates controllers for
 * the windows already open and registers a window listener that adds a controller when a window
 * opens and disposes it when the window closes; dispose undoes both. setObjectLocator has to be
 * called before initialize, because each controller receives the locator only when it is created.
 * focusOnSourceRange opens a workspace file in an editor and selects a text range while all
 * controllers are disabled.
 */
package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.util.PlatformUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class GlobalWorkbenchController implements IWorkbenchController, IAnalysisListener {

	private final transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Holds one entry per window; addControllerToWindow checks for an existing entry, so a window
	 * never gets a second controller.
	 */
	private final List<WorkbenchWindowController> controllers = new ArrayList<WorkbenchWindowController>(1);

	private IModelObjectLocator objectLocator = null;

	private IWindowListener windowListener = null;
	
	/**
	 * Counts analysisStarted calls since the last analysisFinished: two starts followed by a
	 * finish log a depth of 2 at the finish and then reset it to 0.
	 */
	private int analysisDepth = 0;

	public GlobalWorkbenchController() {
		super();
	}

	public void initialize() {


		// This covers windows opened before this call; the listener registered below covers
		// windows opened later.
		IWorkbenchWindow[] workbenchWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
		
		if( workbenchWindows != null ) {
			for (IWorkbenchWindow workbenchWindow : workbenchWindows) {
				addControllerToWindow(workbenchWindow);
			}
		}
		
		windowListener = new IWindowListener() {

			public void windowActivated(IWorkbenchWindow window) {
				
			}

			public void windowClosed(IWorkbenchWindow window) {
				removeControllerForWindow(window);
			}

			public void windowDeactivated(IWorkbenchWindow window) {
				
			}

			public void windowOpened(IWorkbenchWindow window) {
				addControllerToWindow(window);
			}
		};
		
		PlatformUI.getWorkbench().addWindowListener(windowListener);
		

	}

	/**
	 * Unregisters the window listener first so no controller is added during teardown, then
	 * disposes every controller and drops it from the list.
	 */
	public void dispose() {

		if( windowListener != null ) {
			PlatformUI.getWorkbench().removeWindowListener(windowListener);
			windowListener = null;
		}

		for (WorkbenchWindowController controller : controllers) {
			controller.dispose();
		}
		controllers.clear();
	}
	
	/**
	 * Affects only controllers created afterwards; existing ones keep the locator they were given.
	 */
	public void setObjectLocator(IModelObjectLocator objectLocator) {
		this.objectLocator = objectLocator;
	}

	@Override
	public boolean addListener(IWorkbenchListener listener, IViewSite listenerViewSite) {
		
		boolean result = false;
		
		// The listener is tied to the window that hosts the view site, not to the active window.
		WorkbenchWindowController windowController = getWindowController( listenerViewSite.getWorkbenchWindow() );
		
		result = windowController.addListener(listener);
		
		return result;
	}
	
	@Override
	public boolean addListener(IWorkbenchListener listener) {
		
		boolean result = false;

		IWorkbenchWindow activeWorkbenchWindow = null;
		
		activeWorkbenchWindow = PlatformUtils.getActiveWorkbenchWindow();
		
		if( activeWorkbenchWindow == null ) {
			// workbench wasn't initialized yet so we can't register the listener
			logger.info("Failed to add worbench listener, workbench not initialized");				
		}
		else {
			WorkbenchWindowController windowController = getWindowController(activeWorkbenchWindow);
			
			result = windowController.addListener(listener);
		}
		
		return result;
	}
	
	/**
	 * Returns the controller for the window, creating and registering one when none exists, so
	 * callers never get null.
	 */
	private WorkbenchWindowController getWindowController(final IWorkbenchWindow workbenchWindow) {
		WorkbenchWindowController result = null;
		
		for (WorkbenchWindowController windowController : controllers) {
			if( windowController.getWindow() == workbenchWindow ) {
				result = windowController;
			}
		}
		
		if( result == null ) {
			logger.warn("Found window with no controller");
			result = addControllerToWindow(workbenchWindow);
		}
		
		assert( result != null );
		
		return result;
	}
	
	/**
	 * Disposes the window's controller before removing it from the list; a window without a
	 * controller is only logged.
	 */
	private void removeControllerForWindow(final IWorkbenchWindow window) {

		WorkbenchWindowController controlller = null;
		
		for (WorkbenchWindowController windowController : controllers) {
			if( windowController.getWindow() == window ) {
				controlller = windowController;
				break;
			}
		}
		
		if( controlller != null ) {
			if( logger.isTraceEnabled() ) {
				logger.trace("Removeing controller for window: " + window );
			}
			controlller.dispose();
			controllers.remove(controlller);
		}
		else {
			logger.info("Failed to remove controller, not found, window: " + window );			
		}
	}

	/**
	 * Calling this twice for the same window returns the existing controller and creates nothing
	 * new.
	 */
	private WorkbenchWindowController addControllerToWindow(final IWorkbenchWindow window) {
		WorkbenchWindowController result = null;

		for (WorkbenchWindowController windowController : controllers) {
			if( windowController.getWindow() == window ) {
				result = windowController;
			}
		}

		if( result != null ) {
			if( logger.isTraceEnabled() ) {
				logger.trace("addControllerToWindow for window which was already added: " + window );
			}
		}
		else {
			result = new WorkbenchWindowController(window);

			result.setObjectLocator(objectLocator);

			controllers.add(result);

			if( logger.isTraceEnabled() ) {
				logger.trace("Added controller for window: " + window );
			}
		}
		
		return result;

	}
	
	@Override
	public boolean removeListener(IWorkbenchListener listener) {
		// Asks every controller instead of stopping at the first match, and returns true if any of
		// them removed the listener.
		boolean result = false;
		
		for (WorkbenchWindowController windowController : controllers) {
			result |= windowController.removeListener(listener);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.lanrira.studio.tools.control.IWorkbenchController#focusOnSourceRange(com.lanrira.studio.tools.control.SourceRange, boolean)
	 */
	public void focusOnSourceRange( SourceRange sourceRange, boolean setFocus ) {
		
		IResource sourceResource = sourceRange.getResource();

		if (sourceResource == null) {
			return;
		}
		
		// For example /proj/src/a.txt gives idx 5, project name proj and resource path /src/a.txt;
		// /proj alone has no second slash and returns early.
		String fullPath = sourceResource.getFullName();
		
		// A path without a second slash names no file inside a project.
		// No reason to go further in case we receive such value.
		int idx = fullPath.indexOf('/',1);
		if (idx < 0) {
			return;
		}
		String projectName = fullPath.substring(1, idx);
		String resourcePath = fullPath.substring(idx, fullPath.length());

		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// project with project name = projectName should exist on
		// workspace already
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// getProject and getFile only build handles, so an unknown project or file fails the
		// isAccessible check below and nothing is opened.
		IFile file = project.getFile(resourcePath);

		if(file.isAccessible()) {
			IEditorPart newEditor = null;
			try {
				// suppress callbacks while opening the editor
				setControllersEnabled(false);
				newEditor = IDE.openEditor(activePage, file, setFocus);
				newEditor.getEditorSite().getSelectionProvider().setSelection(sourceRange.getTextSelection());
				if( setFocus ) {
					// set focus only in case we explicitly intend to do it
					newEditor.setFocus();
				}
			} catch (PartInitException e) {
				logger.warn( "Failed to focus on editor", e );
			}
			finally {
				// Runs even when opening fails, so the controllers are never left disabled.
				setControllersEnabled(true);
			}
		}
	}

	/**
	 * Sets every controller the same way; focusOnSourceRange uses it around the editor opening.
	 */
	private void setControllersEnabled(boolean enableControllers) {
		for (WorkbenchWindowController controller : controllers) {
			controller.setEnabled(enableControllers);
		}
	}

	public void analysisFinished() {
		if( logger.isTraceEnabled() ) {
			logger.trace("analysisFinished, " +
					"analysisDepth at finish: " + analysisDepth );
		}
		// reset analysis depth counter when the analysis gets finished
		analysisDepth = 0;
		for (WorkbenchWindowController windowController : controllers) {
			windowController.analysisFinished();
		}
	}

	public void analysisStarted() {
		if( logger.isTraceEnabled() ) {
			logger.trace("analysisStarted, " +
					"analysisDepth before starting: " + analysisDepth );
		}
		// Every controller is told about each start, including nested ones.
		analysisDepth++;
		for (WorkbenchWindowController windowController : controllers) {
			windowController.analysisStarted();
		}
	}

	public void refresh() {
		if( logger.isTraceEnabled() ) {
			logger.trace("Refresh invoked");
		}
		for (WorkbenchWindowController windowController : controllers) {
			windowController.refresh();
		}
	}

}

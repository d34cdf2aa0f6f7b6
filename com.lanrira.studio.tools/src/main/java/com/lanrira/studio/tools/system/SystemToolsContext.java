/*
 * Holds the state that SystemLoader builds in a fixed order. initPackagesManager must come first,
 * since initContext asserts a packages manager exists and hands it to the new context.
 * initWorkbenchController comes next and reads both beans from that context. initContext drops the
 * previous controller and coordinator, so no bean from an older context survives a reload.
 */
package com.lanrira.studio.tools.system;

import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.core.system.LanriraApplicationContext;
import com.lanrira.studio.tools.analyzer.IAnalysisCoordinator;
import com.lanrira.studio.tools.control.IWorkbenchController;

public class SystemToolsContext {
	
	private ILanriraContext context = null;
	
	private IWorkbenchController workbenchController = null;
	
	private IAnalysisCoordinator analysisCoordinator = null;
	
	private IToolsPackagesManager packagesManager = null;
	
	public ILanriraContext getContext() {
		return context;
	}
	
	public boolean hasContext() {
		if (context != null) {
			return true;
		}
		return false;
	}

	protected ILanriraContext initContext() {
		this.workbenchController = null;
		this.analysisCoordinator = null;
		assert (packagesManager != null);
		this.context = new LanriraApplicationContext(packagesManager);
		return context;
	}
	
	public IWorkbenchController getWorkbenchController() {
		return workbenchController;
	}
	
	protected void initWorkbenchController() {
		// Assumes initContext has run; with no context this throws NullPointerException.
		this.workbenchController = (IWorkbenchController) context.getBean("WorkbenchContoller");
		this.analysisCoordinator = (IAnalysisCoordinator) context.getBean("AnalysisCoordinator");
	}
	
	public IAnalysisCoordinator getAnalysisCoordinator() {
		return analysisCoordinator;
	}
	
	public void setAnalysisCoordinator(IAnalysisCoordinator analysisCoordinator) {
		this.analysisCoordinator = analysisCoordinator;
	}
	
	public IToolsPackagesManager getPackagesManager() {
		return packagesManager;
	}
	
	protected IToolsPackagesManager initPackagesManager() {
		this.packagesManager = new PackagesManager();
		return packagesManager;
	}
	
	/**
	 * Stops the context and clears every reference, so a later load must call initPackagesManager
	 * again before initContext.
	 */
	public void stop() {
		if (context != null) {
			context.stop();
			context = null;
		}
		
		this.workbenchController = null;
		this.analysisCoordinator = null;
		this.packagesManager = null;
	}
	
}

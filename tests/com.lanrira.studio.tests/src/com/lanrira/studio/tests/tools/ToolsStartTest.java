package com.lanrira.studio.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.actions.RefreshModelAction;
import com.lanrira.studio.tools.system.IToolsPackagesManager;
import com.lanrira.studio.tools.system.SystemInfoStrings;
import com.lanrira.studio.tools.system.SystemLoader;

/**
 * The start of the tools plug-in without a licence (none is written anywhere): the loader, run as at the start (a job
 * started off the UI thread), finds the runnable packages, loads no beans and opens the system information dialog; the
 * model actions say the feature is disabled.
 */
public class ToolsStartTest {

	@Test
	public void withoutALicenceNoContextIsLoadedAndTheSystemInformationOpens() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		ToolsFixture.waitFor("the tools plug-in loaded", () -> Activator.getDefault().isLoaded());
		// earlier tests may have put the test context behind the licence into the plug-in: load it again the way the
		// plug-in starts, and give core the licence state of the tests back afterwards
		List<IUserInfo> userInfo = LanriraCorePlugin.getDefault().getUserInfo();
		List<String> licensedPackages = LanriraCorePlugin.getDefault().getLicensedPackages();
		ToolsFixture.closeDialogs();
		try {
			Activator.getDefault().restart();
			for (Job job : Job.getJobManager().find(null)) {
				if (job instanceof SystemLoader) {
					job.join();
				}
			}
			IToolsPackagesManager packages = Activator.getDefault().getPackagesManager();
			assertTrue(packages.hasRunnablePackage());
			assertFalse(packages.hasValidPackages());
			assertNull(packages.getPackageIds(true, true));
			assertTrue(packages.getPackageIds(true, false).contains("com.lanrira.studio.analysis"));
			assertNotNull(Activator.getDefault().getContext());
			assertNull(Activator.getBean("AnalysisCoordinator"));
			assertNull(Activator.getAnalysisCoordinator());
			assertNull(Activator.getWorkbenchController());
			waitForShell(SystemInfoStrings.SystemInfo_Title);
			// a model action says the feature is disabled
			ToolsFixture.closeDialogs();
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> new RefreshModelAction().run(null));
			waitForShell(SystemInfoStrings.FeatureDisabled_Title);
		} finally {
			ToolsFixture.closeDialogs();
			LanriraCorePlugin.getDefault().setUserInfo(userInfo);
			LanriraCorePlugin.getDefault().setLicensedPackages(licensedPackages);
		}
	}

	private static void waitForShell(String title) throws Exception {
		ToolsFixture.waitFor("the dialog " + title, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					return true;
				}
			}
			return false;
		});
	}
}

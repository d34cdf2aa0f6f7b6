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
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.system.IUserInfo;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.system.IToolsPackagesManager;
import com.lanrira.studio.tools.system.SystemInfoStrings;
import com.lanrira.studio.tools.system.SystemLoader;

/**
 * The start of the tools plug-in without a licence (none is written anywhere): the loader, run as at the start (a job
 * started off the UI thread), finds the runnable packages, loads no beans and opens the system information dialog.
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
			ToolsFixture.waitFor("the system information dialog", () -> {
				for (Shell shell : Display.getCurrent().getShells()) {
					if (shell.isVisible() && SystemInfoStrings.SystemInfo_Title.equals(shell.getText())) {
						return true;
					}
				}
				return false;
			});
		} finally {
			ToolsFixture.closeDialogs();
			LanriraCorePlugin.getDefault().setUserInfo(userInfo);
			LanriraCorePlugin.getDefault().setLicensedPackages(licensedPackages);
		}
	}
}

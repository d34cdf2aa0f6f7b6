/*
 * Checks that getUserInfoForLicenseRequest returns a URL for manual invocation when no
 * registration server answers. The host property is pointed at a loopback port with nothing
 * listening, and the browser path is switched off by another property. Both properties are put
 * back in a finally block.
 */
package com.lanrira.studio.tests.webservices;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tools.webservices.WebRegistrationServices;

public class WebRegistrationServicesTest {

	// the host setting read by WebRegistrationServices, and its switch for the browser way
	private static final String HOST = "com.nwiresoftware.webservices.host";
	private static final String DISABLE_BROWSER = "com.lanrira.studio.tools.webservices.disableBrowser";

	// no server listening: the SOAP and browser ways fail and the URL for manual invocation comes back
	@Test
	public void unreachableServerGivesTheManualUrl() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is then closed, so nothing listens
		// on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Kept so that finally can restore the host, or clear it if it was unset.
		String savedHost = System.getProperty(HOST);
		System.setProperty(HOST, "127.0.0.1:" + port);
		System.setProperty(DISABLE_BROWSER, "true");
		// The shell is created through Ui.sync and disposed the same way in finally.
		final Shell shell = Ui.sync(() -> new Shell(PlatformUI.getWorkbench().getDisplay()));
		try {
			String result = new WebRegistrationServices().getUserInfoForLicenseRequest(shell, "ELR", new NullProgressMonitor());
			assertTrue(result, result.startsWith("http://127.0.0.1:" + port
				+ "/axis2/services/RegistrationServices.RegistrationServicesHttpSoap12Endpoint/getUserInfoForLicenseRequest2?"));
			// The request code passed in comes back as the last query parameter.
			assertTrue(result, result.endsWith("&licenseRequest=ELR"));
		} finally {
			Ui.sync(() -> {
				shell.dispose();
				return null;
			});
			System.clearProperty(DISABLE_BROWSER);
			if (savedHost == null) {
				System.clearProperty(HOST);
			} else {
				System.setProperty(HOST, savedHost);
			}
		}
	}
}

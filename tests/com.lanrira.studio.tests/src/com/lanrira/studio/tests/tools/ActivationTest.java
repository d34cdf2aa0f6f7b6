package com.lanrira.studio.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.lanrira.studio.core.system.ILanriraContext;
import com.lanrira.studio.core.system.LanriraApplicationContext;
import com.lanrira.studio.core.system.UserInfoDecodingException;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.navigator.ToolsFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.system.SystemInfoDialog;
import com.lanrira.studio.tools.system.SystemInfoStrings;

/**
 * The activation from the system information dialog, without a licence, driven through its buttons: the request goes
 * to the registration-server stand-in (scripts/test.sh passes its host), which refuses; entered user info that is no
 * user info is refused by the context. No licence file is created.
 */
public class ActivationTest {

	public static final String SCREENSHOT = "/tmp/lanrira-activation-refused.png";

	private static final String HOST = "com.nwiresoftware.webservices.host";

	private static final String DISABLE_BROWSER = "com.lanrira.studio.tools.webservices.disableBrowser";

	private static final int ACTIVATE_TRIAL = IDialogConstants.CLIENT_ID + 1;

	private static final int MANUAL_LOAD = IDialogConstants.CLIENT_ID + 3;

	@After
	public void closeDialogs() throws Exception {
		ToolsFixture.closeDialogs();
	}

	// the request goes out through SOAP, the stand-in answers with a fault, the dialog shows its reason
	@Test
	public void theStandInRefusesATrialActivationAndTheDialogSaysSo() throws Exception {
		assertNotNull("the host of the registration-server stand-in", System.getProperty(HOST));
		int licences = licenceFiles();
		Window dialog = activateTrial();
		Window error = await("MessageDialog");
		String message = (String) ToolsFixture.field(error, "message");
		assertTrue(message, message.startsWith(SystemInfoStrings.RequestInfo_ErrorMessage) && message.contains("refused"));
		Ui.sync(() -> {
			// the refusal below the dialog, for the picture
			Rectangle bounds = dialog.getShell().getBounds();
			error.getShell().setLocation(bounds.x, bounds.y + bounds.height + 10);
			return null;
		});
		screenshot(SCREENSHOT);
		assertEquals(licences, licenceFiles());
		assertFalse(Activator.getDefault().getPackagesManager().hasValidPackages());
	}

	// no server listening (and no browser way): the dialog gives the URL to call by hand
	@Test
	public void withoutAServerTheUrlIsGivenForAManualCall() throws Exception {
		String host = System.getProperty(HOST);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(HOST, "127.0.0.1:" + port);
		System.setProperty(DISABLE_BROWSER, "true");
		try {
			activateTrial();
			Window manual = await("ManualServiceInvocationDialog");
			String url = (String) ToolsFixture.field(manual, "url");
			assertTrue(url, url.startsWith("http://127.0.0.1:" + port + "/") && url.contains("licenseRequest="));
		} finally {
			System.clearProperty(DISABLE_BROWSER);
			if (host == null) {
				System.clearProperty(HOST);
			} else {
				System.setProperty(HOST, host);
			}
		}
	}

	// Manual Load: pasted text that is no user info (and empty text) is refused by the context, with its messages
	@Test
	public void enteredUserInfoThatIsNoneIsRefused() throws Exception {
		int licences = licenceFiles();
		Object toolsContext = ToolsFixture.field(Activator.getDefault(), "toolsContext");
		Object saved = ToolsFixture.field(toolsContext, "context");
		// the context the plug-in makes at its start (earlier tests may have put the test context in)
		ILanriraContext context = new LanriraApplicationContext(Activator.getDefault().getPackagesManager());
		ToolsFixture.setField(toolsContext, "context", context);
		try {
			SystemInfoDialog dialog = openSystemInfo();
			press(dialog, MANUAL_LOAD);
			InputDialog input = (InputDialog) await("InputDialog");
			Ui.sync(() -> {
				((Text) ToolsFixture.call(input, "getText")).setText("--start-lanrira-info-- not activation information --end-lanrira-info--");
				return ToolsFixture.call(input, "buttonPressed", IDialogConstants.OK_ID);
			});
			Window error = await("MessageDialog");
			assertEquals(SystemInfoStrings.EnterInfo_ErrorInvalidContextException, ToolsFixture.field(error, "message"));
			try {
				context.enterEncodedUserInfo("");
				fail("empty user info accepted");
			} catch (UserInfoDecodingException e) {
				assertEquals("Failed to read user info encoded input", e.getMessage());
			}
			assertEquals(licences, licenceFiles());
			assertFalse(Activator.getDefault().getPackagesManager().hasPendingChanges());
		} finally {
			ToolsFixture.setField(toolsContext, "context", saved);
		}
	}

	/** Asks for a trial from the system information dialog, with the e-mail the activation dialog requires. */
	private static Window activateTrial() throws Exception {
		SystemInfoDialog dialog = openSystemInfo();
		press(dialog, ACTIVATE_TRIAL);
		Window activation = await("ActivationDialog");
		Ui.sync(() -> {
			((Text) ToolsFixture.field(activation, "emailText")).setText("tester@example.com");
			return ToolsFixture.call(activation, "buttonPressed", IDialogConstants.OK_ID);
		});
		return dialog;
	}

	/** Opens the dialog as the plug-in does when the licence is missing, and closes the licence notices it opens. */
	private static SystemInfoDialog openSystemInfo() throws Exception {
		ToolsFixture.closeDialogs();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> SystemInfoDialog.openDefault());
		SystemInfoDialog dialog = (SystemInfoDialog) await("SystemInfoDialog");
		Ui.sync(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof Window && shell.getData() != dialog && shell.isVisible()) {
					shell.close();
				}
			}
			return null;
		});
		return dialog;
	}

	/** Presses a button of the dialog; what it opens runs in the UI thread while the test goes on. */
	private static void press(Window dialog, int buttonId) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				ToolsFixture.call(dialog, "buttonPressed", buttonId);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The open dialog of that class (by simple name), waited for. */
	private static Window await(String type) throws Exception {
		Window[] found = new Window[1];
		ToolsFixture.waitFor("a " + type, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.isVisible() && shell.getData() instanceof Window && isA(shell.getData().getClass(), type)) {
					found[0] = (Window) shell.getData();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static boolean isA(Class<?> type, String name) {
		return type != null && (type.getSimpleName().equals(name) || isA(type.getSuperclass(), name));
	}

	/** Files in the licence folder the context reads first (under the configuration area). */
	private static int licenceFiles() throws Exception {
		File dir = new File(Platform.getConfigurationLocation().getURL().getPath(), "com.nwiresoftware.lanrira/lanrira/user-info");
		String[] files = dir.list();
		return files == null ? 0 : files.length;
	}

	private static void screenshot(String file) throws Exception {
		Ui.sync(() -> {
			Display display = Display.getCurrent();
			Rectangle bounds = display.getBounds();
			Image image = new Image(display, bounds.width, bounds.height);
			GC gc = new GC(display);
			gc.copyArea(image, 0, 0);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] {image.getImageData()};
			loader.save(file, SWT.IMAGE_PNG);
			image.dispose();
			return null;
		});
	}
}

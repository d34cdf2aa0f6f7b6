package com.lanrira.studio.tools.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench helpers that may be called from any thread. Calls made off the UI thread are passed to
 * the workbench display; before the workbench runs they do nothing (messages are only logged).
 */
public class PlatformUtils {

	private static final Log logger = LogFactory.getLog(PlatformUtils.class);

	private static final String MESSAGE_TITLE = "lanriRa";

	private PlatformUtils() {
	}

	/**
	 * Shows an error dialog. Off the UI thread the dialog is posted asynchronously.
	 */
	public static void showErrorMessage(final String message) {
		showMessage(MessageDialog.ERROR, message);
	}

	/**
	 * Shows an information dialog. Off the UI thread the dialog is posted asynchronously.
	 */
	public static void showInformationMessage(final String message) {
		showMessage(MessageDialog.INFORMATION, message);
	}

	private static void showMessage(final int kind, final String message) {
		Display display = getDisplay();
		if (display == null) {
			logger.warn("No workbench to show message: " + message);
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				MessageDialog.open(kind, getShell(), MESSAGE_TITLE, message, 0);
			}
		};
		if (Display.getCurrent() == display) {
			runnable.run();
		} else {
			display.asyncExec(runnable);
		}
	}

	/**
	 * The shell of the active workbench window, else the active shell of the display. Call on the UI
	 * thread.
	 */
	private static Shell getShell() {
		Shell result = null;
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		if (window != null) {
			result = window.getShell();
		} else if (Display.getCurrent() != null) {
			result = Display.getCurrent().getActiveShell();
		}
		return result;
	}

	/**
	 * The display of the running workbench, or the current thread's display, or null.
	 */
	private static Display getDisplay() {
		Display result = null;
		if (PlatformUI.isWorkbenchRunning()) {
			result = PlatformUI.getWorkbench().getDisplay();
		} else {
			result = Display.getCurrent();
		}
		return (result == null || result.isDisposed()) ? null : result;
	}

	/**
	 * Runs the runnable on the UI thread and waits for it: directly when called on the UI thread,
	 * otherwise through syncExec. Without a display it runs on the calling thread.
	 */
	public static void runUISync(Runnable runnable) {
		Display display = getDisplay();
		if (display == null || Display.getCurrent() == display) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}

	/**
	 * Returns the active workbench window, or null when the workbench is not up yet or has no
	 * active window.
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		final IWorkbenchWindow[] result = new IWorkbenchWindow[1];
		if (PlatformUI.isWorkbenchRunning()) {
			runUISync(new Runnable() {
				public void run() {
					IWorkbench workbench = PlatformUI.getWorkbench();
					result[0] = workbench.getActiveWorkbenchWindow();
					if (result[0] == null && workbench.getWorkbenchWindowCount() > 0) {
						result[0] = workbench.getWorkbenchWindows()[0];
					}
				}
			});
		}
		return result[0];
	}

	/**
	 * Returns a shell to parent a progress dialog, only when the workbench has a window and the
	 * caller is on the UI thread; otherwise null.
	 */
	public static Shell findStartedShell() {
		Shell result = null;
		Display display = getDisplay();
		if (display != null && Display.getCurrent() == display && PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null && window.getShell() != null && window.getShell().isVisible()) {
				result = window.getShell();
			}
		}
		return result;
	}

	/**
	 * Finds a view on the active page. With show, a view that is not open is opened (and a hidden one
	 * brought up). Returns null when there is no active page or the view cannot be opened.
	 */
	public static IViewPart getView(final String viewId, final boolean show) {
		final IViewPart[] result = new IViewPart[1];
		final IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null) {
			runUISync(new Runnable() {
				public void run() {
					IWorkbenchPage page = window.getActivePage();
					if (page != null) {
						result[0] = page.findView(viewId);
						if (show) {
							try {
								result[0] = page.showView(viewId);
							} catch (PartInitException e) {
								logger.warn("Failed to show view " + viewId, e);
							}
						}
					}
				}
			});
		}
		return result[0];
	}
}

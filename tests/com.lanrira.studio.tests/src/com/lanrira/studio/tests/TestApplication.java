/*
 * Runs this bundle's JUnit 4 tests inside a live workbench and turns the outcome into the
 * application's exit code. start opens the display and workbench; postStartup starts a daemon
 * thread that calls runTests, stores the result in the shared exitCode, then posts Closer to the
 * UI thread. Closer repeats until the workbench is gone, createAndRunWorkbench then returns, and
 * start maps exitCode to the result. If closing takes over a minute, the thread halts the VM with
 * that code.
 */
package com.lanrira.studio.tests;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Eclipse application <code>com.lanrira.studio.tests.app</code>: opens a workbench, runs every class of this
 * bundle named <code>*Test</code> with JUnit 4 in a non-UI thread (UI tests use {@link Ui#sync}), prints the
 * failures and one closing line <code>N passed, N failed</code>. The report also goes to the file named by
 * <code>-Dlanrira.tests.report</code>. Exit code 1 on a failure or when no test ran.
 */
public class TestApplication implements IApplication {

	/**
	 * Matches one stack line from reflection, JUnit or this class, with its line end, so failure
	 * traces keep only the test's own frames.
	 */
	private static final String RUNNER_FRAMES = "\tat (java\\.base/(jdk\\.internal|java\\.lang)\\.reflect\\.|org\\.junit\\.|com\\.lanrira\\.studio\\.tests\\.TestApplication).*\\R";

	/**
	 * Starts at 1, so a runTests that throws still reports failure; volatile because the runner
	 * thread writes it and the main thread reads it in start.
	 */
	private volatile int exitCode = 1;

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public void initialize(IWorkbenchConfigurer configurer) {
					configurer.setSaveAndRestore(false);
					IDE.registerAdapters();
				}

				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void postStartup() {
					Thread runner = new Thread("lanriRa tests") {
						public void run() {
							try {
								exitCode = runTests();
							} catch (Throwable e) {
								e.printStackTrace();
							} finally {
								// In finally, so the workbench is asked to close even when
								// runTests throws.
								display.asyncExec(new Closer(display));
							}
							try {
								// Watchdog: this daemon thread only gets past the sleep if the VM
								// is still running a minute later.
								Thread.sleep(60000);
							} catch (InterruptedException e) {
								// exits anyway
							}
							System.err.println("workbench did not close within 1 min after the tests; halting");
							Runtime.getRuntime().halt(exitCode);
						}
					};
					// Daemon, so this thread does not keep the VM alive after start returns.
					runner.setDaemon(true);
					runner.start();
				}
			});
		} finally {
			display.dispose();
		}
		return exitCode == 0 ? IApplication.EXIT_OK : Integer.valueOf(exitCode);
	}

	public void stop() {
	}

	/** Closes the workbench; first disposes modal dialogs (e.g. one opened at start), whose loops would keep it open. */
	private static class Closer implements Runnable {
		private final Display display;

		Closer(Display display) {
			this.display = display;
		}

		public void run() {
			if (display.isDisposed()) {
				return;
			}
			for (Shell shell : display.getShells()) {
				// Modal shells run their own event loops, which would keep the workbench from
				// closing.
				if ((shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0) {
					shell.dispose();
				}
			}
			if (PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isClosing()) {
				// The isClosing check keeps close from being requested again on every repeat.
				display.asyncExec(() -> PlatformUI.getWorkbench().close());
			}
			// Repeats every 500 ms, so dialogs that open later are also disposed; the check at the
			// top ends the cycle once the display is gone.
			display.timerExec(500, this);
		}
	}

	private int runTests() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<String> names = new ArrayList<String>();
		// findEntries can return null when nothing matches, hence the null check below.
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// Skips nested classes ('$') and entries under /lib/;
			// "/com/lanrira/studio/tests/FooTest.class" becomes
			// "com.lanrira.studio.tests.FooTest".
			if (!path.contains("$") && !path.startsWith("/lib/")) {
				names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
			}
		}
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<Class<?>>();
		List<String> loadErrors = new ArrayList<String>();
		for (String name : names) {
			try {
				Class<?> c = bundle.loadClass(name);
				// Interfaces and abstract classes are skipped silently, while a class that fails
				// to load counts as one failure.
				if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
					classes.add(c);
				}
			} catch (Throwable e) {
				loadErrors.add("FAILED " + name + ": cannot load the class: " + e);
			}
		}
		// a test counts once: failed if any failure (test, @After or class level) names it
		final Set<Description> finished = new LinkedHashSet<Description>();
		final Set<Description> failures = new LinkedHashSet<Description>();
		JUnitCore junit = new JUnitCore();
		junit.addListener(new RunListener() {
			public void testFinished(Description description) {
				finished.add(description);
			}

			public void testFailure(Failure failure) {
				failures.add(failure.getDescription());
			}
		});
		Result result = junit.run(classes.toArray(new Class<?>[classes.size()]));

		String file = System.getProperty("lanrira.tests.report");
		// Autoflush and UTF-8, so the file holds everything printed even if the process is halted.
		PrintStream report = file == null ? null : new PrintStream(new FileOutputStream(file), true, "UTF-8");
		for (Failure failure : result.getFailures()) {
			print(report, "FAILED " + failure.getTestHeader() + "\n" + failure.getTrace().replaceAll(RUNNER_FRAMES, ""));
		}
		for (String error : loadErrors) {
			print(report, error);
		}
		// A test with several failures counts once; a class-level failure is in failures only.
		// Example: 5 finished, 1 failed, 1 load error gives "4 passed, 2 failed".
		finished.removeAll(failures);
		int failed = failures.size() + loadErrors.size();
		print(report, finished.size() + " passed, " + failed + " failed");
		if (report != null) {
			report.close();
		}
		// A run in which no test finished also yields 1.
		return failed == 0 && !finished.isEmpty() ? 0 : 1;
	}

	private static void print(PrintStream report, String text) {
		System.out.println(text);
		if (report != null) {
			report.println(text);
		}
	}
}

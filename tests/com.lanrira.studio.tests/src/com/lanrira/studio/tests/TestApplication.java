package com.lanrira.studio.tests;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Eclipse application <code>com.lanrira.studio.tests.app</code>: opens a workbench, runs every class of this
 * bundle named <code>*Test</code> with JUnit 4 in a non-UI thread (UI tests use {@link Ui#sync}), prints the
 * failures and one closing line <code>N passed, N failed</code>. The report also goes to the file named by
 * <code>-Dlanrira.tests.report</code>. Exit code 1 on a failure or when no test ran.
 */
public class TestApplication implements IApplication {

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
								display.asyncExec(() -> PlatformUI.getWorkbench().close());
							}
						}
					};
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

	private int runTests() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<String> names = new ArrayList<String>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			if (!path.contains("$") && !path.startsWith("/lib/")) {
				names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
			}
		}
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			Class<?> c = bundle.loadClass(name);
			if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
				classes.add(c);
			}
		}
		Result result = new JUnitCore().run(classes.toArray(new Class<?>[classes.size()]));

		String file = System.getProperty("lanrira.tests.report");
		PrintStream report = file == null ? null : new PrintStream(new FileOutputStream(file), true, "UTF-8");
		for (Failure failure : result.getFailures()) {
			print(report, "FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
		}
		int failed = result.getFailureCount();
		print(report, (result.getRunCount() - failed) + " passed, " + failed + " failed");
		if (report != null) {
			report.close();
		}
		return failed == 0 && result.getRunCount() > 0 ? 0 : 1;
	}

	private static void print(PrintStream report, String text) {
		System.out.println(text);
		if (report != null) {
			report.println(text);
		}
	}
}

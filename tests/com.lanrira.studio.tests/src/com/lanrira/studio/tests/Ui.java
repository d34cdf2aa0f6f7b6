package com.lanrira.studio.tests;

import java.util.concurrent.Callable;

import org.eclipse.ui.PlatformUI;

/** Runs test code on the workbench's UI thread (the tests themselves run in a non-UI thread). */
public final class Ui {

	private Ui() {
	}

	public static <T> T sync(final Callable<T> task) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] error = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] instanceof Exception) {
			throw (Exception) error[0];
		} else if (error[0] != null) {
			throw (Error) error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}

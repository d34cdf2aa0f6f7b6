package com.lanrira.studio.tools.common;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A composite that calls doDispose once when it is disposed, so subclasses free their resources and
 * unregister their listeners there.
 */
public abstract class AbstractLanriraComposite extends Composite {

	public AbstractLanriraComposite(Composite parent, int style) {
		super(parent, style);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				doDispose();
			}
		});
	}

	/**
	 * Called once when the widget is disposed.
	 */
	protected abstract void doDispose();
}

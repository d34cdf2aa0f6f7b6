/*
 * Builds a view's content only once the plugin reports it has loaded and valid packages exist.
 * While loading is still in progress, creation is queued to run afterward, then the view relayouts
 * and updates its toolbar and menu so they reflect the late content. Without valid packages a
 * feature-disabled notice fills the view instead.
 */
package com.lanrira.studio.tools.common;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.system.FeatureDisabledDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractLanriraViewPart extends ViewPart {

	protected final Log logger = LogFactory.getLog(getClass());

	protected IImageRepository imageRepository = null;

	public final void createPartControl(final Composite parent) {
		if (Activator.getDefault().isLoaded()) {
			doCreatePartControl(parent);
		} else {
			// defer creation until the plugin has finished loading
			Activator.getDefault().runAfterLoading(new Runnable() {
				public void run() {
					// The view may have been closed before loading finished; its parent is then
					// disposed and nothing is built.
					if (!parent.isDisposed()) {
						doCreatePartControl(parent);
						parent.layout();
						// fill toolbar
						IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
						toolBarManager.update(false);

						// fill menu
						IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
						menuManager.updateAll(false);
					}
				}
			}, true);
		}
	}

	private void doCreatePartControl(final Composite parent) {
		if (Activator.getDefault().getPackagesManager().hasValidPackages()) {
			imageRepository = (IImageRepository) Activator.getBean("ImageRepository");
			createActivePartControl(parent);
		} else {
			FeatureDisabledDialog.showInComposite(parent);
		}
	}

	protected abstract void createActivePartControl(Composite parent);
}

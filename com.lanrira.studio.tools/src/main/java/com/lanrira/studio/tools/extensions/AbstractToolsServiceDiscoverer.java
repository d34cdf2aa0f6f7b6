/*
 * Base class for service discoverers in the tools plug-in, where getServiceBundle returns the
 * bundle of the plug-in's Activator singleton.
 */
package com.lanrira.studio.tools.extensions;

import com.lanrira.studio.core.extensions.AbstractServiceDiscoverer;
import com.lanrira.studio.tools.Activator;

import org.osgi.framework.Bundle;

public abstract class AbstractToolsServiceDiscoverer<E> extends AbstractServiceDiscoverer<E> {

	protected Bundle getServiceBundle() {
		Activator plugin = Activator.getDefault();
		return plugin.getBundle();		
	}
}

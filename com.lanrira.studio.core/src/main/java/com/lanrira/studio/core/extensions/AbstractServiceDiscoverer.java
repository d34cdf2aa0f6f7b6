/*
 * Collects OSGi services of the type named by getServiceClass into a list that subclasses read
 * through getServices. init runs discovery: a ServiceTracker is opened on the context of the
 * bundle from getServiceBundle, which defaults to the core plugin's bundle. Each tracked service
 * that is assignable and passes checkService is added unless already present, and the tracker is
 * closed afterwards. Failures are logged as warnings rather than thrown, so the list may stay
 * empty or partial.
 */
package com.lanrira.studio.core.extensions;

import com.lanrira.studio.core.LanriraCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

public abstract class AbstractServiceDiscoverer<E> {

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * Repeated init calls append to this list; the contains check, based on equals, keeps
     * duplicates out.
     */
    private final List<E> services = new ArrayList<E>();

    protected List<E> getServices() {
        return services;
    }

    public void init() {
        discoverServices();
    }

    protected void discoverServices() {
        if (logger.isTraceEnabled()) {
            logger.trace("Looking for services of type: "+getServiceClass().getName());
        }

        final Bundle bundle = getServiceBundle();
        discoverServicesInBundle(bundle);
    }

    protected Bundle getServiceBundle() {
        return LanriraCorePlugin.getDefault().getBundle();
    }

    private void discoverServicesInBundle(final Bundle bundle) {
        ServiceTracker tracker = null;
        try {
            // Bundle.getBundleContext returns null when the bundle is not started, so no tracker
            // can be opened and discovery ends with nothing added.
            if (bundle.getBundleContext() == null) {
                logger.debug("discoverServicesInBundle stopped, no context for bundle: "+bundle);
                return;
            }

            tracker = new ServiceTracker(bundle.getBundleContext(), getServiceClass().getName(), null);
            tracker.open();
            // ServiceTracker.getServices returns null rather than an empty array when nothing is
            // tracked, hence both checks below.
            final Object[] foundServices = tracker.getServices();
            if (foundServices == null || foundServices.length <= 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace("No services of type "+getServiceClass().getName()+" found in bundle "+bundle);
                }

                return;
            }

            for (final Object service : foundServices) {
                if (service == null) {
                    logger.warn("Got null service for bundle: " + bundle);
                } else {
                    handleFoundService(bundle, service);
                }
            }
        } catch (Throwable th) {
            logger.warn("Failed to discover services for interface: " + getServiceClass().getName() + ", in bundle: " + bundle, th);
        } finally {
            if (tracker != null) {
                tracker.close();
                tracker = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void handleFoundService(final Bundle bundle, final Object service) {
        // Guards the unchecked cast below; a service of another class is only logged, never added.
        if (ClassUtils.isAssignable(service.getClass(), this.getServiceClass())) {
            final E e = (E) service;
            if (checkService(e)) {
                if (services.contains(e) == false) {
                    services.add(e);
                }

                if (logger.isTraceEnabled()) {
                    logger.trace("Found service: " + service + " in bundle " + bundle);
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace("Skipped found service (failed check): " + service + " in bundle " + bundle);
            }
        } else {
            logger.warn("Found unassignable service, service: " + service + " in bundle " + bundle);
        }
    }

    /**
     * Hook for subclasses to reject services; the default accepts every one.
     */
    protected boolean checkService(final E service) {
        return true;
    }

    protected abstract Class<E> getServiceClass();
}

/*
 * Turns a license request into user info by trying two channels in turn and then falling back to a
 * URL. The Axis2 call goes through a RegistrationServicesStub, bracketed by a
 * WebservicesSecureConnector whose keystore setup runs only when the base URL is https. If that
 * gives no result, a hidden SWT Browser on the UI thread loads a GET URL for the second operation,
 * and its page text is read once loading completes within 20 seconds. If both fail, that URL
 * itself is returned. System properties can disable either channel or replace the host.
 */
package com.lanrira.studio.tools.webservices;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Obtains user info for a license request from the registration web service,
 * first via Axis2, then via an embedded browser.
 */
public class WebRegistrationServices implements IWebRegistrationServices {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * The default endpoint, and the only base URL for which the secure connector is prepared,
     * because it is https.
     */
    private static final String REMOTE_URL = "https://webservices.registration.example/axis2/services/RegistrationServices.RegistrationServicesHttpSoap12Endpoint/";
    /**
     * Used when com.nwiresoftware.webservices.host is set; the property value fills %s, and the
     * scheme is plain http.
     */
    private static final String ALTERNATE_URL = "http://%s/axis2/services/RegistrationServices.RegistrationServicesHttpSoap12Endpoint/";
        
    private static final String SERVICE_KEY = "nwiresrv2_getUserInfoForLicenseRequest";
    private static final String SERVICE_KEY2 = "nwiresrv2_getUserInfoForLicenseRequest2";
    /**
     * Filled as base URL, service key, license request; the base URL ends in a slash, so the
     * operation name follows it directly.
     */
    private static final String URL_TEMPLATE = "%sgetUserInfoForLicenseRequest2?serviceKey=%s"
        + "&licenseRequest=%s";
    
    /**
     * The browser wait limit; at one progress tick per 200 ms this gives about 100 ticks, the size
     * of the waiting task.
     */
    private static final int TIMEOUT_MILLIS = 20000;
    
    public String getUserInfoForLicenseRequest(Composite parent, String licenseRequest, IProgressMonitor monitor)
        throws ServiceException {
        String result = null;
        
        monitor.beginTask("Connecting to lanriRa Server", 100);
        
        if (logger.isTraceEnabled()) {
            logger.trace("Starting getUserInfoForLicenseRequest");
        }
        
        // first try registering via Axis2
        try { 
            monitor.worked(5);
            result = getUserInfoForLicenseRequestByAxis(licenseRequest, monitor);
        } catch (ServiceException se) {
            Throwable scause= se.getCause();
            // An AxisFault with no cause of its own is passed to the caller and ends the whole
            // request; one that wraps another exception, or any other failure, moves on to the
            // browser.
            if(scause instanceof AxisFault && scause.getCause()==null){
                throw se;
            }
            logger.info("Failed connecting to webservices using axis, trying a different method", se);
        } catch (Throwable t) {
            // This also catches the ConnectException raised when Axis is disabled, when the
            // connector fails, or when a RemoteException occurs.
            logger.info("Failed connecting to webservices using axis, trying a different method", t);
        }

        if (result == null) { 
            // Composed before the browser attempt so it can still serve as the last-resort result.
            String url = composeUrl(licenseRequest);
            
            // try registering via an embedded browser
            try {
                monitor.worked(5);
                final GetUserInfoForLicenseRequestByBrowser runnable = new GetUserInfoForLicenseRequestByBrowser(parent, url, monitor);
                // syncExec runs the runnable on the UI thread and blocks until it ends; failures
                // come back through its error field and are rethrown here.
                parent.getDisplay().syncExec(runnable);
                
                if (runnable.error != null) {
                    throw runnable.error;
                }
                
                result = runnable.result;
                
            } catch (ServiceException se) {
                Throwable scause= se.getCause();
                if(scause instanceof AxisFault && scause.getCause()==null){
                    throw se;
                }
                logger.info("Failed connecting to webservices using browser, trying a different method", se);
            } catch (Throwable t) {
                logger.info("Failed connecting to webservices using browser, trying a different method", t);
            }
            
            // last resort - return the URL itself
            if (result == null) {
                // The caller then receives the service URL instead of user info, e.g. base URL +
                // getUserInfoForLicenseRequest2?serviceKey=...&licenseRequest=<request>.
                result = url;
            }
        }

        return result;
    }

    private boolean getDisableAxis() {
        // disable Axis in case system property set
        boolean result = getBooleanProperty("com.lanrira.studio.tools.webservices.disableAxis");
        if (result) {
            logger.info("**** Axis disabled, will try using an internal browser");
        }
        return result;
    }
    
    private boolean getDisableBrowser() {
        // disable browser registration method in case system property set
        boolean result = getBooleanProperty("com.lanrira.studio.tools.webservices.disableBrowser");
        if (result) {
            logger.info("**** Axis disabled, will try using an internal browser");
        }
        return result;
    }
    
    /**
     * True only for the text true in any letter case, with surrounding spaces allowed; a missing
     * value, yes or 1 gives false. E.g. " TRUE " gives true.
     */
    private boolean getBooleanProperty(String key) {
        boolean result = false;
        String value = System.getProperty(key);
        if ((value != null) && value.trim().equalsIgnoreCase("true")) {
            result = true;
        }
        return result;
    }
    
    /**
     * Read on every call: REMOTE_URL when the host property is unset, otherwise ALTERNATE_URL with
     * the property value, even an empty one.
     */
    private String getBaseUrl() {
        String result = null;
        String alternateHost = System.getProperty("com.nwiresoftware.webservices.host");
        if (alternateHost == null) {
            result = REMOTE_URL;
        } else {
            result = String.format(ALTERNATE_URL, alternateHost);
        }
        return result;
    }
    
    /**
     * String.format inserts the license request verbatim, so it reaches the URL exactly as given.
     */
    private String composeUrl(String licenseRequest) {
        String result = String.format(URL_TEMPLATE, getBaseUrl(), SERVICE_KEY2, licenseRequest);
        return result;
    }
    
    /**
     * A fresh connector for each call, so prepare and finalize state is not shared between
     * requests.
     */
    private IWebservicesConnector getConnector() {
        return new WebservicesSecureConnector(Activator.getDefault());
    }
    
    /**
     * Builds a stub for the current base URL and turns off chunked transfer encoding through the
     * __CHUNKED__ option.
     */
    private RegistrationServicesStub getRegistrationServices() throws AxisFault {
        RegistrationServicesStub registrationServicesStub = new RegistrationServicesStub(getBaseUrl());
        registrationServicesStub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
        return registrationServicesStub;
    }
    
    /**
     * Returns the operation's return value, which may be null. An AxisFault becomes a
     * ServiceException with the fault as its cause; other RemoteExceptions, including the disable
     * switch, become a ConnectException without a cause; a ConnectException from the connector
     * passes out unchanged.
     */
    public String getUserInfoForLicenseRequestByAxis(String licenseRequest, IProgressMonitor monitor)
        throws ServiceException, ConnectException {
        
        if (logger.isTraceEnabled()) {
            logger.trace("Starting getUserInfoForLicenseRequest By Axis");
        }
        
        String result = null;
        
        // Created before the try so the finally block always finalizes it; finalizing without a
        // prepare restores nothing.
        IWebservicesConnector connector = getConnector();
        
        try {
            if (getDisableAxis()) {
                // Thrown as a RemoteException so it lands in the ConnectException branch below and
                // not in the service-fault branch.
                throw new RemoteException("**** Axis disabled ****");
            }
            
            if (getBaseUrl().startsWith("https:")) {
                connector.prepareForConnetion();
            }
            
            monitor.worked(10);

            RegistrationServicesStub registrationServices = getRegistrationServices();
            
            RegistrationServicesStub.GetUserInfoForLicenseRequest getUserInfoForLicenseRequest = new RegistrationServicesStub.GetUserInfoForLicenseRequest();
            getUserInfoForLicenseRequest.setServiceKey(SERVICE_KEY);
            getUserInfoForLicenseRequest.setLicenseRequest(licenseRequest);
    
            monitor.worked(5);

            RegistrationServicesStub.GetUserInfoForLicenseRequestResponse userInfoResult = registrationServices
                    .getUserInfoForLicenseRequest(getUserInfoForLicenseRequest);
    
            result = userInfoResult.get_return();
            monitor.worked(15);
        } catch (AxisFault e) {
            logger.info("Failed to invoke ws by Axis, AxisFault", e);
            // don't wrap AxisFault in a ConnectException, we need to treat it as a ServiceException
            throw new ServiceException(e.getMessage(), e);
        } catch (RemoteException re) {
            logger.info("Failed to invoke ws by Axis, RemoteException", re);

            throw new ConnectException("Failed to connect to service");
        } finally {
            connector.finalizeConnection();
        }
        return result;
    }
    
    /**
     * Class to get registration information using an embedded browser.
     */
    private class GetUserInfoForLicenseRequestByBrowser implements Runnable {
        private final Composite parent;
        private final String url;
        private String result = null;
        /**
         * Holds any Throwable from the browser attempt until the calling thread rethrows it after
         * syncExec.
         */
        private Throwable error = null;
        private final IProgressMonitor monitor;        

        public GetUserInfoForLicenseRequestByBrowser(Composite parent, String url, IProgressMonitor monitor) {
            this.parent = parent;
            this.url = url;
            this.monitor = monitor;
        }
        
        public void run() {
            try {
                result = getUserInfoForLicenseRequestByBrowser(parent, url);
            } catch (Throwable t) {
                error = t;
            }
        }
        
        /**
         * Internal method, Note - this method must be run on the UI thread!
         *  
         * @throws ConnectException, ServiceException
         */
        private String getUserInfoForLicenseRequestByBrowser(final Composite parent, final String url)
            throws ServiceException, ConnectException {
            
            if (logger.isTraceEnabled()) {
                logger.trace("Starting getUserInfoForLicenseRequest By Browser");
            }
            
            String result = null;
            
            Browser browser = null;
            BrowserTracker tracker = null;
            
            try {
                if (getDisableBrowser()) {
                    throw new ConnectException("**** Browser Disabled ****");
                }

                // A child of parent; the finally block disposes it whichever way the method exits.
                browser = new Browser(parent, SWT.NONE);
                monitor.worked(5);
               
                browser.setVisible(false);
                
                tracker = new BrowserTracker();
                
                // The listener is attached before setUrl so the completed event of this load
                // cannot be missed.
                browser.addProgressListener(tracker);
                browser.setUrl(url);
                
                monitor.worked(5);
                
                monitor.beginTask("Waiting for Server Response", 100);

                // The loop adds at most one tick per pass and advances nextTime by 200 ms each
                // time, so slow passes delay ticks instead of skipping them.
                long nextTime = System.currentTimeMillis();
                
                while(tracker.running) {
                    tracker.waiting();
                    if (nextTime < System.currentTimeMillis()) {
                        monitor.worked(1);
                        nextTime += 200;
                    }
                }

                // running turned false without a completed event, meaning the 20 s limit passed or
                // event dispatch threw.
                if (!tracker.complete) {
                    throw new ConnectException("Failed to open URL, timeout");
                }
                
                result = getBrowserText(browser);
                
                if (result == null) {
                    throw new ConnectException("No result from service");
                }
                
                if (logger.isTraceEnabled()) {
                    logger.trace("Finished getUserInfoForLicenseRequest By Browser");
                }
                
                monitor.worked(5);
                
            } finally {
                if (browser != null) {
                    browser.dispose();
                    browser = null;
                }
                
                if (tracker != null) {
                    tracker.running = false;
                }
            }
            return result;
        }

        /*
         * Browser.getText() is invoked via reflection.
         */
        private String getBrowserText(Browser browser) throws ConnectException {
            String result = null;
            
            try {
                Method getTextMethod = browser.getClass().getMethod("getText");
                result = (String) getTextMethod.invoke(browser);
            } catch (Throwable t) {
                logger.info("Failed to get browser text: " + t);
                throw new ConnectException("Failed to connnect using the browser");
            }

            return result;
        }
        
        /**
         * Internal ProgressListener class, waits for the page to load or time out
         *
         */
        private class BrowserTracker implements ProgressListener {
            /**
             * Shared with WakingThread and set false by completion, timeout or a dispatch error,
             * which also ends that thread's loop.
             */
            private boolean running = true;
            private boolean complete = false;
            /**
             * Zero means no deadline yet; the first waiting() call sets it 20 000 ms ahead.
             */
            private long endTime = 0;
            private final Display display = Display.getDefault();
            private WakingThread wakingThread = null;
            
            public void changed(ProgressEvent event) {
                if (logger.isTraceEnabled()) {
                    logger.trace("BrowserTracker changed, event: " + event);
                }
            }

            /**
             * Runs one event loop step, which dispatches a pending event or sleeps until one
             * arrives or WakingThread wakes the display, and then checks the deadline. With no
             * events, each sleep ends within about 100 ms, so the deadline is noticed roughly on
             * time.
             */
            public void waiting() {
                if (endTime == 0) {
                    endTime = System.currentTimeMillis() + TIMEOUT_MILLIS; 
                }

                if (wakingThread == null) {
                    wakingThread = new WakingThread();
                    wakingThread.start();
                }

                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (Throwable t) {
                    running = false;
                }
                
                if (endTime < System.currentTimeMillis()) {
                    running = false;
                }
            }
            
            /**
             * Runs inside readAndDispatch on the UI thread, so both flags are set before the loop
             * next tests running.
             */
            public void completed(ProgressEvent event) {
                if (logger.isTraceEnabled()) {
                    logger.trace("BrowserTracker completed, event: " + event);
                }
                running = false;
                complete = true;
            }
            
            /**
             * Calls display.wake every 100 ms until running is false, so display.sleep cannot
             * block past the deadline when no events come.
             */
            private class WakingThread extends Thread {
                public void run() {
                    while(running) {
                        display.wake();
                        try {
                            sleep(100L);
                        } catch (InterruptedException ie) {
                            // ignore
                        }
                    }
                }
            }
        }
    }
}

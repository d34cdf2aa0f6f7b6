/*
 * Declares the single operation that turns a license request into user info, plus two text
 * markers.
 */
package com.lanrira.studio.tools.webservices;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Registration web service interface
 * 
 */
public interface IWebRegistrationServices {
	
	// Markers delimiting the lanriRa info
	public static final String START_LANRIRA_INFO = "--start-lanrira-info--";
	public static final String END_LANRIRA_INFO   = "--end-lanrira-info--";

    /**
     * parent may host helper widgets; any failure reaches the caller as ServiceException.
     */
    String getUserInfoForLicenseRequest(Composite parent, String licenseRequest, IProgressMonitor monitor) throws ServiceException;
}

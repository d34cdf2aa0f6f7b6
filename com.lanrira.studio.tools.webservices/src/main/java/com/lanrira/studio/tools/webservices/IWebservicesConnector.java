/*
 * Brackets a web service call: prepare before connecting, finalize afterwards.
 */
package com.lanrira.studio.tools.webservices;

import java.net.ConnectException;

public interface IWebservicesConnector {
	public void prepareForConnetion() throws ConnectException;
	public void finalizeConnection();
}

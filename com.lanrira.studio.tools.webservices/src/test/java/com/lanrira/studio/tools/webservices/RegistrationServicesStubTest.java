package com.lanrira.studio.tools.webservices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.apache.axis2.AxisFault;
import org.junit.Test;

import com.lanrira.studio.stubs.registration.RegistrationServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The SOAP path against the stand-in registration server (which always refuses).
 */
public class RegistrationServicesStubTest {

	private static final String ENDPOINT = "http://127.0.0.1:%d/axis2/services/RegistrationServices.RegistrationServicesHttpSoap12Endpoint/";

	private static void call(int port) throws Exception {
		RegistrationServicesStub stub = new RegistrationServicesStub(String.format(ENDPOINT, port));
		stub._getServiceClient().getOptions().setProperty("__CHUNKED__", Boolean.FALSE);
		RegistrationServicesStub.GetUserInfoForLicenseRequest request = new RegistrationServicesStub.GetUserInfoForLicenseRequest();
		request.setServiceKey("key");
		request.setLicenseRequest("request");
		stub.getUserInfoForLicenseRequest(request);
		fail("no user info may come back");
	}

	// the server's SOAP fault: an AxisFault without a cause, which WebRegistrationServices rethrows as the refusal
	@Test
	public void soapRequestGetsTheStandInFault() throws Exception {
		HttpServer server = RegistrationServer.start(0);
		try {
			call(server.getAddress().getPort());
		} catch (AxisFault fault) {
			assertNull(fault.getCause());
			assertTrue(fault.getMessage(), fault.getMessage().startsWith("Registration refused"));
		} finally {
			server.stop(0);
		}
	}

	// no server: an AxisFault with a cause, which WebRegistrationServices treats as unreachable (fallback)
	@Test
	public void noServerGivesAFaultWithACause() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			call(port);
		} catch (AxisFault fault) {
			assertNotNull(fault.getCause());
		}
	}
}

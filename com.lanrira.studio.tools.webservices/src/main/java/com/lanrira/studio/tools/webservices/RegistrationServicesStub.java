package com.lanrira.studio.tools.webservices;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * Client stub of the RegistrationServices web service (SOAP 1.2 endpoint), on the Axis2 client API:
 * the request is an OMElement payload sent through a {@link ServiceClient}. A SOAP fault sent by the
 * server surfaces as an {@link AxisFault} without a cause.
 * Axis2 loads its configuration and transports through the context class loader, so the calls run with
 * this bundle's class loader as context class loader.
 */
public class RegistrationServicesStub extends Stub {

	private static final String NAMESPACE = "http://webservices.tools.studio.lanrira.com";

	public RegistrationServicesStub(String targetEndpoint) throws AxisFault {
		ClassLoader saved = enterBundleClassLoader();
		try {
			_serviceClient = new ServiceClient();
		} finally {
			Thread.currentThread().setContextClassLoader(saved);
		}
		Options options = _serviceClient.getOptions();
		options.setTo(new EndpointReference(targetEndpoint));
		options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
	}

	public GetUserInfoForLicenseRequestResponse getUserInfoForLicenseRequest(GetUserInfoForLicenseRequest request)
		throws RemoteException {
		ClassLoader saved = enterBundleClassLoader();
		try {
			_serviceClient.getOptions().setAction("urn:getUserInfoForLicenseRequest");
			OMElement response = _serviceClient.sendReceive(request.getOMElement());
			OMElement returnElement = response.getFirstChildWithName(new QName(NAMESPACE, "return"));
			GetUserInfoForLicenseRequestResponse result = new GetUserInfoForLicenseRequestResponse();
			result._return = (returnElement == null) ? null : returnElement.getText();
			return result;
		} finally {
			_serviceClient.cleanupTransport();
			Thread.currentThread().setContextClassLoader(saved);
		}
	}

	private static ClassLoader enterBundleClassLoader() {
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(RegistrationServicesStub.class.getClassLoader());
		return saved;
	}

	/**
	 * Request of operation getUserInfoForLicenseRequest.
	 */
	public static class GetUserInfoForLicenseRequest {
		private String serviceKey;
		private String licenseRequest;

		public void setServiceKey(String serviceKey) {
			this.serviceKey = serviceKey;
		}

		public void setLicenseRequest(String licenseRequest) {
			this.licenseRequest = licenseRequest;
		}

		OMElement getOMElement() {
			OMFactory factory = OMAbstractFactory.getSOAP12Factory();
			OMNamespace ns = factory.createOMNamespace(NAMESPACE, "ns");
			OMElement element = factory.createOMElement("getUserInfoForLicenseRequest", ns);
			factory.createOMElement("serviceKey", ns, element).setText(serviceKey);
			factory.createOMElement("licenseRequest", ns, element).setText(licenseRequest);
			return element;
		}
	}

	/**
	 * Response of operation getUserInfoForLicenseRequest.
	 */
	public static class GetUserInfoForLicenseRequestResponse {
		private String _return;

		public String get_return() {
			return _return;
		}
	}

	/**
	 * Response of operation getUserInfoForLicenseRequest2 (the browser GET; this stub does not send it).
	 */
	public static class GetUserInfoForLicenseRequest2Response {
	}

	/**
	 * Fault message of the service's declared ServiceException fault (not mapped by this stub: every fault is
	 * thrown as AxisFault).
	 */
	public static class ServiceExceptionE {
	}
}

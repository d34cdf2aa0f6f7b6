package com.lanrira.studio.core.system;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Network facts of this machine.
 */
public class NetworkUtils {

	private static final Log logger = LogFactory.getLog(NetworkUtils.class);

	private NetworkUtils() {
	}

	/**
	 * @return the hardware addresses of the network interfaces as hex digits pairs joined by '-',
	 *         several addresses separated by ',' ("" when none can be read)
	 */
	public static String getMacAddressesAsString() {
		StringBuilder result = new StringBuilder();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] address = interfaces.nextElement().getHardwareAddress();
				if (address == null || address.length == 0) {
					continue;
				}
				if (result.length() > 0) {
					result.append(',');
				}
				for (int i = 0; i < address.length; i++) {
					if (i > 0) {
						result.append('-');
					}
					result.append(String.format("%02X", address[i]));
				}
			}
		} catch (SocketException e) {
			logger.warn("Cannot read the network interfaces", e);
		}
		return result.toString();
	}
}

// Stand-in for the central server's port checker: the web server's ports come from the settings
// central.httpsPort and central.httpPort.
package com.adventnet.netflow.dbutils;

import java.util.HashMap;

public class PortCheckerUtil {

	private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

	public static PortCheckerUtil getInstance() {
		return INSTANCE;
	}

	public HashMap getWebServerPort() {
		HashMap<String, String> ports = new HashMap<>();
		if (System.getProperty("central.httpsPort") != null) {
			ports.put("HTTPS_PORT", System.getProperty("central.httpsPort"));
		}
		if (System.getProperty("central.httpPort") != null) {
			ports.put("HTTP_PORT", System.getProperty("central.httpPort"));
		}
		return ports;
	}
}

// Stand-in for the registration server: a local HTTP server that ALWAYS refuses. It answers every SOAP request
// (POST) with a SOAP 1.2 fault and every other request (the browser GET) with a refusal page; it never returns
// user info in any form and never echoes the request.
package com.lanrira.studio.stubs.registration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in registration server. Usage: <code>java -jar registration-server.jar [port]</code> (port also from
 * the environment variable REG_PORT, default 18080); it listens on 127.0.0.1 only.
 */
public class RegistrationServer {

	public static final int DEFAULT_PORT = 18080;

	private static final String REFUSAL = "Registration refused: this stand-in registration server issues no user info.";

	private static final String SOAP_FAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\"><soapenv:Body><soapenv:Fault>"
		+ "<soapenv:Code><soapenv:Value>soapenv:Receiver</soapenv:Value></soapenv:Code>"
		+ "<soapenv:Reason><soapenv:Text xml:lang=\"en\">" + REFUSAL + "</soapenv:Text></soapenv:Reason>"
		+ "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";

	private static final String REFUSAL_PAGE = "<html><head><title>Registration refused</title></head><body><p>"
		+ REFUSAL + "</p></body></html>";

	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getenv("REG_PORT");
		HttpServer server = start(port == null ? DEFAULT_PORT : Integer.parseInt(port.trim()));
		System.out.println("stand-in registration server (always refuses) on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts the server on 127.0.0.1:port (0 = a free port; read it from getAddress()).
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RegistrationServer::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		boolean soap = "POST".equals(exchange.getRequestMethod());
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> refused");
		byte[] body = (soap ? SOAP_FAULT : REFUSAL_PAGE).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", soap ? "application/soap+xml; charset=UTF-8" : "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(soap ? 500 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

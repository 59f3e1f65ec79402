/*
 * Runs ServiceClientUtils against a JDK HttpServer on a free localhost port, whose one handler
 * records each request's URI and Authorization header and answers with the status and body the
 * test set last. Each test sets status and body before a call, then checks the decoded result or
 * the ServiceCallException, and the recorded requests show the path, query and credentials the
 * client sent.
 */
package org.solmerio.engine.service.shared.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.XmlSerializationUtils;

/** ServiceClientUtils against a JDK HTTP server on localhost. */
class ServiceClientUtilsTest {

	/**
	 * Filled by the server thread with "URI header" per request, in arrival order; a request
	 * without Authorization records "null".
	 */
	private final List<String> requests = new ArrayList<>();
	private HttpServer server;
	private ServerDetails details;
	/**
	 * Read by the handler at request time, so each test sets status and body before its call.
	 */
	private int status;
	private String body;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the details below read it back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] bytes = body.getBytes(UTF_8);
			// An empty body is sent with length -1, which makes the JDK server send no body at
			// all; 0 would mean chunked.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The base URL ends in /melnevo, so each expected request path starts with that prefix.
		details = new ServerDetails("http://localhost:" + server.getAddress().getPort() + "/melnevo", "user", "pw", 5);
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/** An XML answer is deserialized; path segments are encoded and basic auth goes with the first request. */
	@Test
	void xmlAnswerIsDeserialized() throws Exception {
		status = 200;
		body = XmlSerializationUtils.serializeToXML(new CommitDescriptor("main", 5));
		assertEquals("main:5", ServiceClientUtils.uniformPathGetCall("findings", CommitDescriptor.class,
				"src/a b.java", "proj", details, "recursive").toServiceCallFormat());
		String auth = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(UTF_8));
		// The space in the uniform path arrives as %20 and the trailing option as recursive=true;
		// the single entry shows one request, carrying basic auth for user:pw.
		assertEquals(List.of("/melnevo/p/proj/findings/src/a%20b.java?recursive=true " + auth),
				requests);
	}

	/** 404 means no result; an error status, an unreadable answer and no answer are ServiceCallExceptions. */
	@Test
	void failuresAndMissingResults() throws Exception {
		status = 404;
		body = "";
		// A 404 with an empty body returns null instead of throwing.
		assertNull(ServiceClientUtils.executeGetCallOnGlobalService(CommitDescriptor.class, details, "projects"));
		status = 500;
		body = "boom";
		ServiceCallException e = assertThrows(ServiceCallException.class,
				() -> ServiceClientUtils.executeGetCallOnGlobalService(String.class, details, "api-info"));
		assertEquals(500, e.getStatusCode());
		assertTrue(e.getMessage().contains("boom"));
		status = 200;
		body = "<no-xml";
		// A 200 whose body is not XML fails in deserialization and is reported with status -1, not
		// 200.
		assertEquals(-1, assertThrows(ServiceCallException.class, () -> ServiceClientUtils
				.executeGetCallOnGlobalService(CommitDescriptor.class, details, "api-info")).getStatusCode());
		// With the server stopped the connection fails before any status exists, which also gives
		// -1.
		server.stop(0);
		assertEquals(-1, assertThrows(ServiceCallException.class, () -> ServiceClientUtils
				.executeGetCallOnGlobalService(String.class, details, "api-info")).getStatusCode());
	}
}

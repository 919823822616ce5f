/*
 * Tests HttpUtils against an HTTP server run inside the test on a loopback port the system picks.
 * A single handler records each request's method, URI and body in a shared field and answers with
 * a fixed two-line body, and each test checks both that record and the text HttpUtils returns. The
 * server is created before each test and stopped after it, and one context demands basic
 * credentials. One test also builds a self-signed HTTPS server with keytool to exercise the
 * accept-all-certificates switch.
 */
package com.ericsson.watchpoint.cms.azuki.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Last request seen, as "METHOD URI BODY"; tests set it to null first when they need to prove
	 * that no request arrived.
	 */
	private String received;

	/**
	 * Accepts only this one user and password; requests to a context guarded by it that lack them
	 * are refused by the server.
	 */
	private final BasicAuthenticator admin = new BasicAuthenticator("cms") {
		@Override
		public boolean checkCredentials(String username, String password) {
			return "admin".equals(username) && "pw".equals(password);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system choose a free port, so base is built afterwards from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		// The more specific /secure context wins for paths under it, so only those need
		// credentials while every other path is open.
		server.createContext("/secure", this::answer).setAuthenticator(admin);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// Records the request and answers two lines, with the status that a path ending in /404 asks for;
	// a path ending in /204 gets no body.
	private void answer(HttpExchange exchange) throws java.io.IOException {
		// GET and DELETE carry no body, which is why their expected records end in a trailing
		// space.
		received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getPath().endsWith("/204")) {
			// A length of -1 sends the 204 with no body at all.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			return;
		}
		byte[] body = "first\nsecond".getBytes(StandardCharsets.UTF_8);
		// Only a path ending in /404 gets 404; /ok and the rest get 200 with the same body.
		exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/404") ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void getReturnsTheBodyLinesJoined() throws Exception {
		// The body "first\nsecond" must come back as "firstsecond", its lines concatenated with no
		// separator.
		assertEquals("firstsecond", new HttpUtils().submitGetRequest(base + "/assets?id=1"));
		assertEquals("GET /assets?id=1 ", received);
	}

	@Test
	public void postAndPutSendTheUtf8Payload() throws Exception {
		assertEquals("firstsecond", new HttpUtils().submitPostRequest(base + "/a", "<t>caf\u00e9</t>"));
		assertEquals("POST /a <t>caf\u00e9</t>", received);
		assertEquals("firstsecond", new HttpUtils().submitPutRequest(base + "/b", "\u00fc"));
		assertEquals("PUT /b \u00fc", received);
	}

	@Test
	public void deleteSendsADelete() throws Exception {
		assertEquals("firstsecond", new HttpUtils().submitDeleteRequest(base + "/a/7"));
		assertEquals("DELETE /a/7 ", received);
		assertEquals("", new HttpUtils().submitDeleteRequest(base + "/a/204"));
		assertEquals("DELETE /a/204 ", received);
	}

	@Test
	public void checkStatusCodeReturnsNullOnlyOn200() throws Exception {
		assertNull(new HttpUtils().submitRequestAndCheckStatusCode(base + "/ok"));
		// On any status but 200 the body text is expected back instead of null.
		assertEquals("firstsecond", new HttpUtils().submitRequestAndCheckStatusCode(base + "/404"));
	}

	@Test
	public void uploadFilePostsTheFileAsAMultipartPart() throws Exception {
		File file = folder.newFile("asset.xml");
		Files.write(file.toPath(), "<asset/>".getBytes(StandardCharsets.UTF_8));
		assertEquals("firstsecond", new HttpUtils().uploadFile(base + "/upload", file, "text/xml"));
		// Each assertion carries the raw request so a failure shows what was actually posted.
		assertTrue(received, received.startsWith("POST /upload "));
		assertTrue(received, received.contains("name=\"asset.xml\"; filename=\"asset.xml\""));
		assertTrue(received, received.contains("Content-Type: text/xml"));
		assertTrue(received, received.contains("<asset/>"));

		received = null;
		try {
			// A missing file must fail before any connection is made, which the null record
			// confirms.
			new HttpUtils().uploadFile(base + "/upload", new File(folder.getRoot(), "missing"), "text/xml");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("File does not exist:"));
		}
		assertNull(received);
	}

	@Test
	public void requestsGoThroughTheProxy() throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.setProxyHost("127.0.0.1");
		httpUtils.setProxyPort(String.valueOf(server.getAddress().getPort()));
		// The host name cannot resolve, so the call can only succeed via the proxy; a proxied
		// request line carries the absolute URL, which the record shows.
		assertEquals("firstsecond", httpUtils.submitGetRequest("http://cms.invalid/assets"));
		assertEquals("GET http://cms.invalid/assets ", received);
	}

	@Test
	public void credentialsAreSentWithoutAcceptAllCerts() throws Exception {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.setUsername("admin");
		httpUtils.setPassword("pw");
		assertEquals("firstsecond", httpUtils.submitGetRequest(base + "/secure/assets"));
		File file = folder.newFile("asset.xml");
		assertEquals("firstsecond", httpUtils.uploadFile(base + "/secure/upload", file, "text/xml"));
		// A fresh HttpUtils without credentials gets an empty string, not an exception, from the
		// guarded context.
		assertEquals("", new HttpUtils().submitGetRequest(base + "/secure/assets"));
	}

	@Test
	public void acceptAllCertsSendsCredentialsToASelfSignedServer() throws Exception {
		File keyStore = new File(folder.getRoot(), "server.p12");
		char[] secret = "changeit".toCharArray();
		// Runs keytool from the running JDK to generate an RSA key pair into a new keystore and
		// requires exit code 0.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStore.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost")
				.inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, secret);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, secret);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the platform defaults; only the server's
		// key matters here.
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		// Here every path requires credentials.
		httpsServer.createContext("/", this::answer).setAuthenticator(admin);
		httpsServer.start();
		String url = "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/secure";
		try {
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.setUsername("admin");
			httpUtils.setPassword("pw");
			httpUtils.setSslAcceptAllCerts(true);
			assertEquals("firstsecond", httpUtils.submitGetRequest(url));
			assertEquals("GET /secure ", received);

			// The same instance with the switch off must reject the self-signed certificate with
			// an SSLException.
			httpUtils.setSslAcceptAllCerts(false);
			try {
				httpUtils.submitGetRequest(url);
				fail();
			} catch (SSLException expected) {
			}
		} finally {
			// The @After method stops only the plain server, so this one is stopped here even when
			// an assertion fails.
			httpsServer.stop(0);
		}
	}
}

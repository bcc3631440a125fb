/*
 * Exercises NetUtils.sendFile and NetUtils.doConnect against a JDK HttpServer that is started on a
 * free local port before each test and stopped after it. Its contexts echo what they receive, send
 * gzip, answer in delayed parts or return 404. A raw socket plays a server that does not speak
 * HTTP.
 */
package com.valtavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetUtils against small servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

	private HttpServer http;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		base = "http://localhost:" + http.getAddress().getPort();
		http.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] got = readAll(ex.getRequestBody());
				// Echoes the body length, the Content-Type and the X-Trainer header, so one string
				// checks everything that sendFile sent.
				reply(ex, 200, ("got " + got.length + " bytes of " + ex.getRequestHeaders().getFirst("Content-Type") + " from "
						+ ex.getRequestHeaders().getFirst("X-Trainer")).getBytes());
			}
		});
		http.createContext("/gzip", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(zipped);
				// No Content-Encoding header is set, so doConnect has to unpack the gzip body
				// without being told.
				gz.write("{\"ok\":1}".getBytes());
				gz.close();
				reply(ex, 200, zipped.toByteArray());
			}
		});
		http.createContext("/plain", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, 200, ("{\"post\":\"" + new String(readAll(ex.getRequestBody())) + "\"}").getBytes());
			}
		});
		http.createContext("/chunked", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The upload is read first, so the client has finished sending before the reply
				// starts.
				readAll(ex.getRequestBody());
				// A length of 0 makes HttpServer send a chunked reply of unknown length. Eleven
				// bytes, a 300 ms pause and then 20,000 more give 20,011 in all.
				ex.sendResponseHeaders(200, 0);
				OutputStream os = ex.getResponseBody();
				os.write("first part ".getBytes());
				os.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				os.write(new byte[20000]);
				os.close();
			}
		});
		http.createContext("/missing", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, 404, "no".getBytes());
			}
		});
		http.start();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		http.stop(0);
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream and, with a non-empty buffer, never returns 0,
		// so the loop ends only there.
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// The headers, with the exact length, must go out before the body, and closing the stream
		// ends the exchange.
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	@Test
	public void sendFilePostsTheFileWithItsTypeAndHeadersAndReturnsTheReply() throws Exception {
		File file = File.createTempFile("shirt", ".png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[3000]);
		out.close();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Trainer", "Mister Demo");
		byte[] reply = NetUtils.sendFile(base + "/upload", file, "image/png", headers);
		assertEquals("got 3000 bytes of image/png from Mister Demo", new String(reply));
		// a reply of unknown length, sent in parts, arrives whole
		assertEquals(11 + 20000, NetUtils.sendFile(base + "/chunked", file, "image/png", headers).length);
	}

	@Test
	public void doConnectUnpacksGzipPostsItsDataAndGivesNullForOtherCodes() throws Exception {
		assertEquals("{\"ok\":1}", new String(NetUtils.doConnect(base + "/gzip", null)));
		// The second argument is sent as the request body, which /plain returns inside JSON.
		assertEquals("{\"post\":\"a=1&b=2\"}", new String(NetUtils.doConnect(base + "/plain", "a=1&b=2")));
		assertNull(NetUtils.doConnect(base + "/missing", null));
	}

	@Test
	public void aReplyThatIsNotHttpIsTriedThreeTimes() throws Exception {
		final ServerSocket socket = new ServerSocket(0);
		final AtomicInteger connections = new AtomicInteger();
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = socket.accept();
						connections.incrementAndGet();
						// Each accepted connection counts as one attempt, and the request is read
						// before the non-HTTP reply is written.
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("NOT HTTP AT ALL\r\n\r\n".getBytes());
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();
		assertNull(NetUtils.doConnect("http://localhost:" + socket.getLocalPort() + "/x", null));
		// Closing the socket makes accept throw, which ends the thread's loop silently.
		socket.close();
		assertEquals(3, connections.get());
	}
}

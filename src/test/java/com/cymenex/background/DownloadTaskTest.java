/*
 * Serves a file from a local HTTP server and checks DownloadTask's results. It saves the body
 * under the given directory and name and returns that File. It returns null, with no file written,
 * for a 404 or once the server is gone. The server is stopped in finally, so the last call always
 * runs against a closed port.
 */
package com.cymenex.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cymenex.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	@Test
	public void savesTheServedFileAndGivesNullOnNotFoundOrNoServer() throws Exception {
		Host.newProcess();
		byte[] body = "one\ntwo\nthree\n".getBytes(StandardCharsets.UTF_8);
		// The loopback address with port 0 lets the system pick a free port. The base URL is built
		// from the address actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/files/list.txt");
			// Only /files/list.txt gets a 200 with the three-line body. Any other path gets a 404,
			// and the length -1 means no body is sent.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/files/";
		File dir = Host.app().getCacheDir();
		try {
			File saved = new DownloadTask().execute(dir.getPath(), "list.txt", base + "list.txt").get();
			assertEquals(new File(dir, "list.txt"), saved);
			assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
			assertNull(new DownloadTask().execute(dir.getPath(), "gone.txt", base + "gone.txt").get());
			assertFalse(new File(dir, "gone.txt").exists());
		} finally {
			server.stop(0);
		}
		// With the server stopped the connection fails, and the task gives null.
		assertNull(new DownloadTask().execute(dir.getPath(), "list2.txt", base + "list.txt").get());
	}
}

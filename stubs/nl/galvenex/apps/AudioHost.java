/*
 * Stand-in for the audio host that the track arrays name (127.0.0.1:8433): not the real host, but a
 * small HTTP server on this machine (the JDK's com.sun.net.httpserver). It serves the podcast feed
 * and its episode files from stubs/audiohost, a live stream at /live, and that stream's
 * Shoutcast-style /7.html stats line, computed from its own state.
 */
package nl.galvenex.apps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class AudioHost {
	public static final int PORT = 8433;
	static final String STREAM_NAME = "Galvenex Radio";
	static final String SONG_TITLE = "Quiet Hour";
	static final int MAX_LISTENERS = 32;
	/** The live stream is 8 kHz, 8-bit mono audio. */
	static final int BITRATE_KBPS = 64;

	private final File root;
	private final HttpServer server;
	private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());
	private int listeners;
	private int peakListeners;

	private AudioHost(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Serves the folder that holds the feed, its episodes and live.wav. */
	public static AudioHost start(File root) throws IOException {
		AudioHost host = new AudioHost(root);
		host.server.start();
		return host;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("/live".equals(path)) {
				stream(exchange);
			} else if ("/7.html".equals(path)) {
				stats(exchange);
			} else {
				file(exchange, path);
			}
		} finally {
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
		}
		uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		try {
			exchange.getResponseHeaders().add("icy-name", STREAM_NAME);
			exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE_KBPS));
			// A Shoutcast stream keeps sending audio, but this one sends live.wav once and closes,
			// so a listener counts only while that file is sent.
			send(exchange, HttpURLConnection.HTTP_OK, "audio/x-wav", Files.readAllBytes(new File(root, "live.wav").toPath()));
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	/** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
	private void stats(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			// The stream status is fixed at 1 here, whereas a Shoutcast server reports 0 while no
			// source is connected.
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
		}
		exchange.getResponseHeaders().add("icy-name", STREAM_NAME);
		send(exchange, HttpURLConnection.HTTP_OK, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
		send(exchange, HttpURLConnection.HTTP_OK, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * Serves fixed answers from a JDK HttpServer on the loopback address, on a port the system picks,
 * so tests can point the app at real URLs. serve registers a per-path handler that counts hits,
 * url builds the matching address, and close stops the server at once.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine's loopback, on a free port, for the app's downloads and lookups.
 */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives each request its own thread, so a gated answer does not block other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	void serve(String path, int status, String contentType, String body) {
		serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * With a gate, the first half of the body is sent at once and the rest once the gate opens.
	 */
	void serve(String path, final int status, final String contentType, final byte[] body, final CountDownLatch gate) {
		final AtomicInteger count = new AtomicInteger();
		// Serving a path again replaces its counter, but createContext throws for a path that is
		// already registered.
		hits.put(path, count);
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				count.incrementAndGet();
				exchange.getResponseHeaders().set("Content-Type", contentType);
				// Content-Length is the full body even when gated, so the client sees the real
				// size, such as 98304 bytes.
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body, 0, gate == null ? body.length : body.length / 2);
					out.flush();
					if (gate != null) {
						// Waits at most 20 seconds, then sends the rest of the body either way.
						gate.await(20, TimeUnit.SECONDS);
						out.write(body, body.length / 2, body.length - body.length / 2);
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
	}

	int hits(String path) {
		// Throws for a path that was never served, because get returns null.
		return hits.get(path).get();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

// Stand-in for the mod's online API (not the real service): a loopback HTTP server that prints each request and answers what was queued for its path.
package net.minecraft.client.main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class StandInBackend {
	private record Answer(int status, String json) {}

	/** Queued answers by path (query string left out), first queued first served. */
	private static final Map<String, Deque<Answer>> QUEUE = new HashMap<>();
	private static HttpServer server;

	private StandInBackend() {}

	/** Starts the server on 127.0.0.1 with a free port (once) and returns its base URL, e.g. {@code http://127.0.0.1:41234}. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StandInBackend::handle);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stops the server outside the lock: a request being answered may still need it to take its answer. */
	public static void stop() {
		HttpServer running;
		synchronized (StandInBackend.class) {
			running = server;
			server = null;
			QUEUE.clear();
		}
		if (running != null) running.stop(0);
	}

	/** Queues one answer for a path such as {@code /stats}; each request to that path takes the oldest one. */
	public static synchronized void queue(String path, int status, String json) {
		int q = path.indexOf('?');
		QUEUE.computeIfAbsent(q < 0 ? path : path.substring(0, q), k -> new ArrayDeque<>()).addLast(new Answer(status, json));
	}

	private static synchronized Answer take(String path) {
		Deque<Answer> answers = QUEUE.get(path);
		return answers == null ? null : answers.pollFirst();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String raw = ex.getRequestURI().getRawQuery();
			String path = ex.getRequestURI().getPath();
			System.out.println("[api] " + ex.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw)
					+ (body.isEmpty() ? "" : " " + body));
			Answer answer = take(path);
			if (answer == null) answer = new Answer(404, "{\"error\":\"rien en file pour " + path + "\"}");
			byte[] out = answer.json().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(answer.status(), out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		}
	}
}

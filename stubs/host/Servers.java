/*
 * Stand-in for the game's two servers, which are not rebuilt here: the ad server (any path ending
 * in bosshunt.php answers the ad list in stubs/ads.xml) and the ranking server (rank_api.php).
 * It listens on loopback and is reached as the JVM's HTTP proxy, so the URLs in the app stay.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Servers {
	private static HttpServer server;
	/** The total times received so far, by stage number. */
	private static final Map<String, List<Integer>> times = new HashMap<>();

	/** Starts the stand-in once and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", Servers::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body;
		int status = 200;
		if (path.endsWith("/bosshunt.php")) {
			body = new String(Files.readAllBytes(Paths.get("stubs/ads.xml")), StandardCharsets.UTF_8);
		} else if (path.endsWith("/rank_api.php")) {
			body = rank(query(exchange.getRequestURI().getRawQuery()));
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The rank of total_time among the times received for the stage, or "" on a wrong hash. */
	private static synchronized String rank(Map<String, String> q) {
		String stage = q.get("stage_number"), total = q.get("total_time");
		if (stage == null || total == null || !md5(stage + "," + total + "," + q.get("time")).equals(q.get("hash"))) {
			return "";
		}
		List<Integer> stageTimes = times.computeIfAbsent(stage, k -> new ArrayList<>());
		int totalTime = Integer.parseInt(total);
		stageTimes.add(totalTime);
		int rank = 1;
		for (int t : stageTimes) {
			if (t < totalTime) {
				rank++;
			}
		}
		return String.valueOf(rank);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return q;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

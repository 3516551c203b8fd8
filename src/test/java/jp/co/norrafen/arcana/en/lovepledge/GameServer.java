/*
 * Serves HTTPS on the loopback address for the tests. start loads key material from the JVM's
 * trust-store properties, binds port 443, and routes every path to handle. handle runs on the
 * server's threads. It records each request, with query and form parameters merged, and picks a
 * reply from the answers the test set. Tests read requests and set answers from their own thread,
 * so both collections are concurrent. A stopped server can be started again with the same answers,
 * and the recorded requests are kept.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the game's server (https://arca-na.com), which is not rebuilt: an HTTPS server on
 * 127.0.0.1:443, where the test JVM's hosts file sends arca-na.com. It records each request and
 * answers what the test sets for its path; null answers 503. A .png path answers an image.
 */
final class GameServer {
	/**
	 * One received request: its method, decoded path, and every name and value pair from the query
	 * and body.
	 */
	static final class Request {
		final String method;
		final String path;
		final Map<String, String> params = new HashMap<String, String>();

		Request(String method, String path) {
			this.method = method;
			this.path = path;
		}
	}

	/**
	 * Handler threads add requests while the test thread reads or clears this list, so a
	 * copy-on-write list is used.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private HttpsServer server;

	GameServer answer(String path, String body) {
		// ConcurrentHashMap rejects null values, so null is stored as the empty string, which
		// handle answers with 503.
		answers.put(path, body == null ? "" : body);
		// Returning this allows chains such as answer(...).answer(...) and answer(...).start().
		return this;
	}

	/**
	 * This returns the first match in arrival order, or null if the path was never requested.
	 */
	Request request(String path) {
		for (Request r : requests) {
			if (r.path.equals(path)) {
				return r;
			}
		}
		return null;
	}

	GameServer start() throws Exception {
		// The same PKCS12 file serves as the client's trust store and the server's key store, so
		// the client trusts the server's certificate. The one password unlocks both the store and
		// the key. If the property is unset, toCharArray throws NullPointerException.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The default trust managers and random source are used, and no client certificate is
		// asked for.
		ssl.init(kmf.getKeyManagers(), null, null);
		// This creates a new server, so start can follow stop. A backlog of 0 means the system
		// default.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Request request = new Request(exchange.getRequestMethod(), path);
		// The body is read before replying; a GET has an empty one.
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		// Query and body are joined with & and split in one pass, and a body value replaces a
		// query value with the same name. For query "guid=ON" and an empty body, the string
		// "guid=ON&" splits to just "guid=ON", since split drops trailing empty strings.
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			// A limit of 2 keeps any further = inside the value; pieces without = are skipped.
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				request.params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		requests.add(request);
		byte[] body;
		// Any .png path gets a freshly encoded 8 by 8 image, whatever answers hold.
		if (path.endsWith(".png")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			body = png.toByteArray();
		} else {
			body = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
		}
		// An empty body means 503 with length -1, which sends no body; otherwise 200 with the
		// exact length.
		exchange.sendResponseHeaders(body.length == 0 ? 503 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

// Stand-in for the ad server (adserver.example): answers the SDK's feed request for a SID with
// feeds/<SID>.xml, serves creatives/*, keeps each selfie upload (POST /share) and serves it back as
// /shared/<n>.jpg, answers every other path (trackers) with 200 and logs each hit. Binds 127.0.0.1
// only; data folder = system property adserver.dir.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	private final HttpServer server;
	private final Path dir = Paths.get(System.getProperty("adserver.dir", "stubs/adserver"));
	private final List<String> hits = new CopyOnWriteArrayList<String>();
	private final List<byte[]> shared = new CopyOnWriteArrayList<byte[]>();

	private AdServer() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("adserver.port", 0)), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", this::handle);
	}

	public static AdServer start() {
		AdServer adServer = new AdServer();
		adServer.server.start();
		return adServer;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// Each hit is "path?query" (decoded), in arrival order; a POST adds "#bytes=N".
	public List<String> hits() {
		return hits;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String hit = path + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
		byte[] body = new byte[0];
		String type = "text/plain";
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] posted;
			try (InputStream in = exchange.getRequestBody()) {
				posted = in.readAllBytes();
			}
			hit += "#bytes=" + posted.length;
			if (path.equals("/share")) {
				shared.add(part(posted, exchange.getRequestHeaders().getFirst("Content-Type"), "image"));
				body = (url() + "/shared/" + shared.size() + ".jpg").getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.matches("/shared/[1-9][0-9]*\\.jpg")
				&& Integer.parseInt(path.substring(8, path.length() - 4)) <= shared.size()) {
			body = shared.get(Integer.parseInt(path.substring(8, path.length() - 4)) - 1);
			type = "image/jpeg";
		} else if (path.equals("/adfeed.php")) {
			String sid = query(uri.getQuery(), "sid");
			Path feed = dir.resolve("feeds/" + sid + ".xml");
			body = sid != null && sid.matches("[0-9]+") && Files.isRegularFile(feed)
					? text(feed) : "<adroot></adroot>".getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else if (path.startsWith("/creatives/") && Files.isRegularFile(dir.resolve(path.substring(1)))) {
			Path file = dir.resolve(path.substring(1));
			type = contentType(file.toString());
			body = type.startsWith("text/") ? text(file) : Files.readAllBytes(file);
		}
		hits.add(hit);
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text/") ? "; charset=utf-8" : ""));
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] text(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${server}", url())
				.getBytes(StandardCharsets.UTF_8);
	}

	// The content of the multipart/form-data part with that name; empty when there is none.
	private static byte[] part(byte[] body, String contentType, String name) {
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		int header = raw.indexOf("name=\"" + name + "\"");
		int start = raw.indexOf("\r\n\r\n", header) + 4;
		int end = raw.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start);
		return header < 0 || end < 0 ? new byte[0] : raw.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String query(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp4")) return "video/mp4";
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".xml")) return "text/xml";
		return "application/octet-stream";
	}

	public static void main(String[] args) {
		System.out.println(start().url());
	}
}

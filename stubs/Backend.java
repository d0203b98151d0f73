/*
 * Stand-in for the app's backend (http://backend.example/spa014/), which cannot be had here.
 * It serves the JSON answers and images in stubs/data and takes the two forms. The app keeps its
 * own URLs: the JVM settings http.proxyHost/http.proxyPort send its requests here, so routing is
 * done on the request's path. Run: java stubs/Backend.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

	private static final String[] FORM_FIELDS = { "nome", "telefono", "mail", "messaggio", "privacy2" };

	private final HttpServer server;
	private final File data;
	/** News items as served, by id: reservations raise their counter here. */
	private final Map<String, String> news = new HashMap<>();
	/** Contact forms received, as their fields. */
	public final List<Map<String, String>> forms = new ArrayList<>();

	public Backend(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.indexOf('/', 1) + 1);
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			post(ex, name, params);
		} else if (name.endsWith(".php")) {
			String base = name.substring(0, name.length() - 4);
			String id = params.get("id");
			String json = "news".equals(base) && id != null ? newsItem(id) : read(base + (id == null ? "" : "-" + id) + ".json");
			send(ex, json == null ? 404 : 200, "application/json; charset=utf-8", json);
		} else {
			File f = new File(data, name);
			send(ex, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : null);
		}
	}

	private void post(HttpExchange ex, String name, Map<String, String> f) throws IOException {
		for (String field : FORM_FIELDS) {
			if (!f.containsKey(field)) {
				send(ex, 400, "text/plain", "missing " + field);
				return;
			}
		}
		if ("form.php".equals(name)) {
			forms.add(f);
			System.out.println("contact form: " + f);
			send(ex, 200, "text/plain", "ok");
		} else if ("formRichiesta.php".equals(name)) {
			String item = f.containsKey("id") ? newsItem(f.get("id")) : null;
			if (item == null) {
				send(ex, f.containsKey("id") ? 404 : 400, "text/plain", "no such news");
				return;
			}
			int contatore = number(item, "contatore");
			if (contatore >= number(item, "contatoremax")) {
				send(ex, 409, "text/plain", "full");
				return;
			}
			news.put(f.get("id"), item.replaceFirst("(\"contatore\"\\s*:\\s*\"?)\\d+", "$1" + (contatore + 1)));
			System.out.println("reservation for news " + f.get("id") + ": " + f);
			send(ex, 200, "text/plain", "ok");
		} else {
			send(ex, 404, "text/plain", "unknown form");
		}
	}

	private String newsItem(String id) throws IOException {
		if (!news.containsKey(id)) {
			news.put(id, read("news-" + id + ".json"));
		}
		return news.get(id);
	}

	private static int number(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(\\d+)").matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private String read(String file) throws IOException {
		File f = new File(data, file);
		return f.isFile() && !file.contains("/") ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] bytes = body == null ? "not found".getBytes(StandardCharsets.UTF_8)
				: body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8014;
		new Backend(port, new File("stubs/data"));
		System.out.println("backend stand-in on port " + port + ", serving stubs/data");
	}
}

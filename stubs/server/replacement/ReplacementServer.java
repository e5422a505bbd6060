/*
 * Replacement for the outside servers the app talks to, which can't be reached here: the station
 * API (now playing, likes), cover and Wikipedia images, the Facebook page and news-site RSS feeds,
 * Wikipedia's API and the audio stream. One HTTP server on 127.0.0.1 works from the data files in
 * stubs/data. The app's URLs stay as they are: http goes to it as to a proxy (http.proxyHost and
 * http.proxyPort), and https URLs are reopened as http so that they take the same way.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {

	public static final String API_HOST = "api.theradiohub.com";
	public static final String IMAGE_HOST = "upload.wikimedia.org";
	private static final String HTTPS_INSTALLED = "replacement.https.installed";
	private static final int DEFAULT_COUNT = 8;
	/** The track on air when the server starts, and how long it has been playing then. */
	private static final int TRACK_ON_AIR_AT_START = 6;
	private static final long ON_AIR_SINCE_S = 30;

	private static ReplacementServer instance;

	private final HttpServer server;
	private final List<String[]> playlist = new ArrayList<String[]>();
	private final Map<String, String[]> articles = new HashMap<String, String[]>();
	private final Map<String, Set<Integer>> likes = new HashMap<String, Set<Integer>>();
	private long baseSeconds;
	/** Every request's URI, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Starts the server once per class loader and points this JVM's http and https at it. Each
	 * call begins the station's day again: track 6 is on air, no likes and no requests yet.
	 */
	public static synchronized ReplacementServer start() throws IOException {
		if (instance == null) {
			instance = new ReplacementServer();
		}
		instance.restart();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(instance.server.getAddress().getPort()));
		if (System.getProperty(HTTPS_INSTALLED) == null) {
			URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new HttpsAsHttp() : null);
			System.setProperty(HTTPS_INSTALLED, "true");
		}
		return instance;
	}

	private ReplacementServer() throws IOException {
		for (String[] row : readTable("playlist.tsv")) {
			playlist.add(row);
		}
		for (String[] row : readTable("wiki.tsv")) {
			articles.put(row[0] + "/" + row[1], row);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	private void restart() {
		long before = ON_AIR_SINCE_S;
		for (int id = 1; id < TRACK_ON_AIR_AT_START; id++) {
			before += length(id);
		}
		baseSeconds = System.currentTimeMillis() / 1000 - before;
		synchronized (likes) {
			likes.clear();
		}
		requests.clear();
	}

	/** Reopens an https URL as http, so that it takes the http proxy. */
	private static class HttpsAsHttp extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			// The new URL keeps the host, port and file but drops https, so the connection is
			// plain http with no TLS. A port of -1 stays -1, which means the http default port, so
			// requests still go through the proxy.
			return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			requests.add(uri.toString());
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			String path = uri.getRawPath();
			Map<String, String> query = parseQuery(uri.getRawQuery());
			if (API_HOST.equals(host)) {
				handleApi(exchange, path, query);
			} else if (IMAGE_HOST.equals(host)) {
				// Every image is sent as image/png, whatever its file type, and is looked up only
				// by the last path segment; a real image host sets the content type from the file.
				send(exchange, 200, "image/png", resource("images/" + path.substring(path.lastIndexOf('/') + 1)));
			} else if (host.endsWith(".wikipedia.org")) {
				handleWiki(exchange, host.substring(0, host.indexOf('.')), query);
			} else if ("www.facebook.com".equals(host)) {
				send(exchange, 200, "application/rss+xml", resource("rss/facebook-" + query.get("id") + ".xml"));
			} else if (host.startsWith("stream.")) {
				stream(exchange);
			} else {
				send(exchange, 200, "application/rss+xml", resource("rss/" + host + ".xml"));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handleApi(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		String userId = query.containsKey("user_id") ? query.get("user_id") : "";
		JSONObject answer = new JSONObject();
		if (path.startsWith("/covers/")) {
			send(exchange, 200, "image/png", resource("images/" + path.substring("/covers/".length())));
			return;
		} else if (path.equals("/1/GET/nowplaying.json")) {
			int last = onAirId() + 1;
			int first;
			if (query.containsKey("since_id")) {
				first = Integer.parseInt(query.get("since_id")) + 1;
			} else {
				int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : DEFAULT_COUNT;
				first = last - count + 1;
			}
			JSONArray tracks = new JSONArray();
			for (int id = Math.max(1, first); id <= last; id++) {
				tracks.put(track(id, userId));
			}
			answer.put("since_id", tracks.length() > 0 ? last : 0);
			answer.put("tracks", tracks);
		} else if (path.equals("/1/GET/userlikes.json")) {
			JSONArray tracks = new JSONArray();
			for (int id : likesOf(userId)) {
				tracks.put(track(id, userId));
			}
			answer.put("tracks", tracks);
		} else if (path.equals("/1/POST/like.json")) {
			int id = query.containsKey("track_id") ? Integer.parseInt(query.get("track_id")) : 0;
			if (id < 1 || id > onAirId() + 1) {
				answer.put("status", "error");
				answer.put("message", "unknown track " + id);
			} else {
				Set<Integer> liked = likesOf(userId);
				boolean nowLiked;
				synchronized (likes) {
					nowLiked = liked.add(id) || !liked.remove(id);
				}
				answer.put("status", "success");
				answer.put("performed_action", nowLiked ? "liked" : "unliked");
			}
		} else {
			send(exchange, 404, "text/plain", null);
			return;
		}
		send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleWiki(HttpExchange exchange, String lang, Map<String, String> query) throws IOException, JSONException {
		String title = query.containsKey("titles") ? query.get("titles") : query.get("page");
		String[] article = articles.get(lang + "/" + title);
		JSONObject answer = new JSONObject();
		if ("mobileview".equals(query.get("action"))) {
			if (article == null || article[2].isEmpty()) {
				answer.put("error", new JSONObject().put("code", "missingtitle"));
			} else {
				answer.put("mobileview", new JSONObject().put("thumb",
						new JSONObject().put("url", "//" + IMAGE_HOST + "/thumb/" + article[2])));
			}
		} else {
			JSONObject page = new JSONObject().put("title", title);
			if (article == null) {
				page.put("missing", "");
			} else if ("extracts".equals(query.get("prop"))) {
				page.put("extract", article[3]);
			}
			// Pages are keyed by the absolute hash of the article's second column, not by a real
			// page id as Wikipedia does. Only a missing title gets the key "-1", which matches how
			// Wikipedia keys a missing page.
			String key = article == null ? "-1" : Integer.toString(Math.abs(article[1].hashCode()));
			answer.put("query", new JSONObject().put("pages", new JSONObject().put(key, page)));
		}
		send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Sends audio-sized chunks until the client goes away. */
	private void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/aac");
		exchange.sendResponseHeaders(200, 0);
		// Each chunk is 2048 zero bytes, sent every 50 ms, in place of encoded AAC audio. A
		// decoder therefore gets no real frames, and the response goes on until writing fails or
		// the thread is interrupted.
		byte[] chunk = new byte[2048];
		try (OutputStream out = exchange.getResponseBody()) {
			while (true) {
				out.write(chunk);
				out.flush();
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			// the player went away
		}
	}

	/** The id of the track on air now; ids rise by one per played song. */
	public int onAirId() {
		long now = System.currentTimeMillis() / 1000;
		int id = 1;
		while (playedTime(id + 1) <= now) {
			id++;
		}
		return id;
	}

	/** The start of track id on air, in Unix seconds. */
	public long playedTime(int id) {
		long start = baseSeconds;
		for (int i = 1; i < id; i++) {
			start += length(i);
		}
		return start;
	}

	/** Artist, title, YouTube id, length and cover of track id. */
	public String[] song(int id) {
		return playlist.get((id - 1) % playlist.size());
	}

	private long length(int id) {
		return Long.parseLong(song(id)[3]);
	}

	private JSONObject track(int id, String userId) throws JSONException {
		String[] song = song(id);
		return new JSONObject()
				.put("id", id)
				.put("artist_name", song[0])
				.put("title", song[1])
				.put("played_time", playedTime(id))
				.put("cover_art_url", "http://" + API_HOST + "/covers/" + song[4])
				.put("youtube_id", song[2])
				.put("liked_by_user", likesOf(userId).contains(id) ? 1 : 0);
	}

	public Set<Integer> likesOf(String userId) {
		synchronized (likes) {
			Set<Integer> set = likes.get(userId);
			if (set == null) {
				set = new HashSet<Integer>();
				likes.put(userId, set);
			}
			return set;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static List<String[]> readTable(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ReplacementServer.class.getResourceAsStream("/stubs/" + name), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] row = line.split("\t", -1);
			for (int i = 0; i < row.length; i++) {
				row[i] = row[i].trim();
			}
			rows.add(row);
		}
		reader.close();
		return rows;
	}

	/** A data file's bytes, or null when there is none. */
	private static byte[] resource(String name) throws IOException {
		InputStream in = ReplacementServer.class.getResourceAsStream("/stubs/" + name);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Sends body with the status; a missing body answers 404. */
	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (body == null) {
			status = 404;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}

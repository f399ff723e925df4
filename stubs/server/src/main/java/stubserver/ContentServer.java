// Stands for the app-builder's content server: serves the sample restaurants of stubs/server/data on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Computes every reply from stubs/server/data/RID.json ("@/" = base URL) and the request, in the
 * shapes of JSONResponseParseHandler's javadoc. Account state is 0 unless markPaid was called.
 */
public class ContentServer {
	private static final int PAGE_SIZE = 4;
	private static final String DATE = "yyyy-MM-dd HH:mm:ss";
	private final HttpServer server;
	private final String base;
	private final Map<String, Map<String, Object>> restaurants = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	private final Map<String, Set<String>> redemptions = new HashMap<>();
	private int nextId = 1;

	private ContentServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port + "/";
		File[] files = new File("stubs/server/data").listFiles();
		for (File file : files == null ? new File[0] : files) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("@/", base);
			restaurants.put(file.getName().replace(".json", ""), map(parse(text, new int[1])));
			Matcher m = Pattern.compile(Pattern.quote(base) + "img/([\\w-]+)\\.png").matcher(text);
			while (m.find()) {
				BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(new Color(m.group(1).hashCode() & 0xFFFFFF));
				g.fillRect(0, 0, 16, 16);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				images.put(m.group(1), png.toByteArray());
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static ContentServer start(int port) throws IOException {
		return new ContentServer(port);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void markPaid(String rid) {
		paid.add(rid);
	}

	/** The port is the argument, or that of the api_url setting in src/main/res/values/settings.xml. */
	public static void main(String[] args) throws IOException {
		String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("name=\"api_url\">http://[^:/]+:(\\d+)").matcher(settings);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : m.find() ? Integer.parseInt(m.group(1)) : 8089;
		System.out.println("Content server on " + start(port).base);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		// The raw text, as a path starting "//" (MenuFragment's "%s/v2/menus.php") would parse as an authority.
		String[] uri = ex.getRequestURI().toString().split("\\?", 2);
		Map<String, String> q = new HashMap<>();
		form(uri.length > 1 ? uri[1] : null, q);
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
		String[] path = uri[0].replaceAll("^/+", "").split("/");
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			if (path[0].equals("img")) {
				body = images.get(path[1].replace(".png", ""));
				type = "image/png";
			} else if (path[0].equals("feed") || path[0].equals("radio") || path[0].equals("wp")) {
				Map<String, Object> r = map(restaurants.get(path[1]));
				if (path[0].equals("feed")) {
					body = feed(r, path[2].replace(".xml", "")).getBytes(StandardCharsets.UTF_8);
					type = "application/xml; charset=utf-8";
				} else if (path[0].equals("radio")) {
					body = new byte[44 + 8000];
					int[] header = {0x46464952, 36 + 8000, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, 8000};
					for (int i = 0; i < 44; i++) {
						body[i] = (byte) (header[i / 4] >> (8 * (i % 4)));
					}
					java.util.Arrays.fill(body, 44, body.length, (byte) 128);
					type = "audio/wav";
				} else {
					body = json(wordpress(map(r.get("wordpress")), path[2], q)).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				Map<String, Object> r = restaurants.get(q.get("rid"));
				body = json(r == null ? error("Unknown restaurant") : reply(r, String.join("/", path), q)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			body = json(error("No such content: " + e.getMessage())).getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object reply(Map<String, Object> r, String script, Map<String, String> q) {
		String rid = q.get("rid");
		switch (script) {
		case "v2/theme.php": {
			Map<String, Object> theme = new LinkedHashMap<>(map(r.get("theme")));
			String last = "0";
			for (Object n : list(r.get("notifications"))) {
				last = String.valueOf(Math.max(Long.parseLong(last), time(str(n, "sent_date")) / 1000));
			}
			theme.put("last_notification_date", last);
			Map<String, Object> m = versioned(theme, q, null);
			m.put("account_state", paid.contains(rid) ? 1 : 0);
			return m;
		}
		case "v2/freestyle_layout.php":
			return versioned(map(r.get("freestyle")), q, null);
		case "v2/events.php":
			return versioned(of("events", strip(list(r.get("events")), "description")), q, null);
		case "v2/event_detail.php":
			return versioned(of("event", find(list(r.get("events")), "news_id", q.get("eid"))), q, null);
		case "v2/menus.php":
		case "v2/menu_search.php":
		case "v2/menu_detail.php":
			return menus(map(r.get(q.get("type"))), script, q);
		case "v2/contact.php":
			return versioned(map(r.get("contact")), q, null);
		case "v2/branches.php":
			return versioned(of("branches", strip(list(r.get("branches")), "stamp")), q, null);
		case "v2/stampcard.php": {
			Map<String, Object> card = map(find(list(r.get("branches")), "branch_id", q.get("bid")).get("stamp"));
			Map<String, Object> m = of("error_code", "1");
			m.putAll(card);
			m.put("valid_for_offer", num(card, "stamps_collected") >= num(card, "stamps_total") ? "1" : "0");
			m.put("server_time", format("EEE, dd MMM yyyy HH:mm:ss Z", new Date()));
			return m;
		}
		case "v2/coupons.php": {
			List<Object> coupons = new ArrayList<>();
			for (Object c : list(r.get("coupons"))) {
				Map<String, Object> row = new LinkedHashMap<>(map(c));
				// False only to a phone that names itself (udid) and can no longer redeem a coupon it did not
				// redeem; the app's request names none, so a phone that redeemed it keeps its own mark.
				Set<String> devices = redeemed(rid, c);
				boolean mine = q.containsKey("udid") ? devices.contains(q.get("udid")) : !devices.isEmpty();
				row.put("redeem_status", String.valueOf(devices.size() < num(c, "limit") || mine));
				row.remove("limit");
				coupons.add(row);
			}
			return versioned(of("coupons", coupons), q, null);
		}
		case "apis/coupon_redeem.php": {
			Map<String, Object> coupon = find(list(r.get("coupons")), "id", q.get("pid"));
			Set<String> devices = redeemed(rid, coupon);
			if (devices.contains(q.get("udid")) || devices.size() >= num(coupon, "limit")) {
				return error("The coupon cannot be redeemed again");
			}
			devices.add(q.get("udid"));
			return of("error_code", "1", "msg", "Coupon redeemed");
		}
		case "v2/banners.php":
			return versioned(map(r.get("banners")), q, null);
		case "v2/links.php":
			return versioned(of("links", list(r.get("links"))), q, null);
		case "v2/rss.php": {
			List<Object> feeds = new ArrayList<>();
			for (Object f : list(r.get("rss"))) {
				feeds.add(of("id", str(f, "id"), "title", str(f, "title"), "url", base + "feed/" + rid + "/" + str(f, "id") + ".xml"));
			}
			return versioned(of("feeds", feeds), q, null);
		}
		case "v2/aboutus.php":
			return versioned(map(r.get("aboutus")), q, null);
		case "v2/gallery.php":
			return versioned(of("images", list(r.get("gallery"))), q, null);
		case "v2/notifications.php":
			return versioned(of("notifications", sorted(list(r.get("notifications")), "sent_date")), q, null);
		case "v2/radio.php": {
			Map<String, Object> radio = new LinkedHashMap<>(map(r.get("radio")));
			radio.remove("track");
			radio.put("stream_url", base + "radio/" + rid + ".wav");
			radio.put("track_url", "radio_track.php?rid=" + rid);
			return versioned(radio, q, null);
		}
		case "radio_track.php":
			return map(map(r.get("radio")).get("track"));
		case "v2/wordpress.php":
			return versioned(of("server", base + "wp/" + rid + "/", "articles", "articles.php?page=%s",
					"category_articles", "articles.php?cat=%s&page=%s", "categories", "categories.php", "article_detail",
					"article.php?id=%s", "comments", "comments.php?id=%s", "search", "articles.php?search=%s&page=%s"), q, null);
		case "v2/guestbook_posts.php": {
			List<Object> posts = new ArrayList<>();
			for (Object p : sorted(list(r.get("guestbook")), "post_time")) {
				Map<String, Object> row = new LinkedHashMap<>(map(p));
				row.put("comments_count", String.valueOf(list(row.remove("comments")).size()));
				posts.add(row);
			}
			return versioned(of("posts", posts), q, "posts");
		}
		case "v2/guestbook_comments.php":
			return versioned(of("comments", sorted(list(find(list(r.get("guestbook")), "pid", q.get("pid")).get("comments")), "date_time")), q, "comments");
		case "v2/guestbook_add_post.php":
		case "v2/guestbook_add_comment.php": {
			if (q.getOrDefault("Description", "").trim().isEmpty()) {
				return error("Please enter a message");
			}
			Map<String, Object> m = of("username", q.getOrDefault("Username", ""), "description", q.get("Description"),
					"user_image_url", q.getOrDefault("UserImageUrl", ""));
			if (script.endsWith("post.php")) {
				m.putAll(of("pid", "p" + nextId++, "post_time", format(DATE, new Date()), "thumb_image_url", "", "comments", new ArrayList<>()));
				list(r.get("guestbook")).add(m);
				return of("error_code", "1", "msg", "Post added successfully");
			}
			List<Object> comments = list(find(list(r.get("guestbook")), "pid", q.get("pid")).get("comments"));
			m.putAll(of("cid", "c" + nextId++, "date_time", format(DATE, new Date())));
			comments.add(m);
			return of("error_code", "1", "msg", "Comment added successfully", "comment_cnt", String.valueOf(comments.size()));
		}
		default:
			return error("Unknown script " + script);
		}
	}

	/** Category grid (cid 0 of an "M" menu), rows of one category or of all, search hits, or one item. */
	private Object menus(Map<String, Object> menu, String script, Map<String, String> q) {
		String cid = q.getOrDefault("cid", "0"), search = q.getOrDefault("search", "").toLowerCase(Locale.US);
		boolean grid = script.endsWith("menus.php") && cid.equals("0") && "M".equals(menu.get("category_type"));
		List<Object> items = grid ? strip(list(menu.get("categories")), "items") : new ArrayList<>();
		for (Object c : grid ? new ArrayList<>() : list(menu.get("categories"))) {
			for (Object i : list(map(c).get("items"))) {
				Map<String, Object> row = new LinkedHashMap<>(map(i));
				row.put("type", q.get("type").equals("menu") ? "Menu" : "Directory");
				row.put("category_title", str(c, "title"));
				if (script.endsWith("detail.php") && str(i, "menu_id").equals(q.get("mid"))) {
					row.put("using_cart", menu.get("using_cart"));
					return versioned(of("menu", row), q, null);
				}
				row.remove("description");
				row.remove("in_stock");
				if (script.endsWith("search.php") ? (str(i, "title") + " " + str(i, "synopsis")).toLowerCase(Locale.US).contains(search)
						: cid.equals("0") || cid.equals(str(c, "category_id"))) {
					items.add(row);
				}
			}
		}
		if (script.endsWith("detail.php") || !grid && items.isEmpty() && !script.endsWith("search.php")) {
			return error("No such menu item or category");
		}
		return versioned(of("category_type", grid ? "M" : "S", "using_cart", menu.get("using_cart"), "items", items), q, "items");
	}

	/** WordPress replies of the paths that v2/wordpress.php names. */
	private Object wordpress(Map<String, Object> wp, String script, Map<String, String> q) {
		List<Object> articles = new ArrayList<>();
		for (Object a : list(wp.get("articles"))) {
			Map<String, Object> row = new LinkedHashMap<>(map(a));
			row.put("comment_count", list(row.remove("comments")).size());
			String search = q.getOrDefault("search", "").toLowerCase(Locale.US), cat = String.valueOf(row.remove("category"));
			if ((!q.containsKey("cat") || q.get("cat").equals(cat))
					&& (str(a, "title") + " " + str(a, "excerpt")).toLowerCase(Locale.US).contains(search)) {
				articles.add(row);
			}
			if (script.equals("article.php") && str(a, "id").equals(q.get("id"))) {
				return of("post", row);
			}
			if (script.equals("comments.php") && str(a, "id").equals(q.get("id"))) {
				return of("comments", map(a).get("comments"));
			}
		}
		switch (script) {
		case "articles.php":
			return versioned(of("posts", sorted(articles, "date")), q, "posts");
		case "categories.php":
			return of("categories", wp.get("categories"));
		default:
			return error("No such article");
		}
	}

	private String feed(Map<String, Object> r, String id) {
		Map<String, Object> feed = find(list(r.get("rss")), "id", id);
		boolean atom = "atom".equals(feed.get("format"));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append(atom ? "<feed xmlns=\"http://www.w3.org/2005/Atom\">" : "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>");
		x.append("<title>").append(xml(str(feed, "title"))).append("</title>\n");
		for (Object i : list(feed.get("items"))) {
			Date date = new Date(time(str(i, "date")));
			x.append(atom ? "<entry><title>" : "<item><title>").append(xml(str(i, "title"))).append("</title>");
			if (atom) {
				x.append("<link href=\"").append(xml(str(i, "link"))).append("\"/><summary>").append(xml(str(i, "description")))
						.append("</summary><content type=\"html\">").append(xml(str(i, "content"))).append("</content><updated>")
						.append(format("yyyy-MM-dd'T'HH:mm:ss'Z'", date)).append("</updated></entry>\n");
			} else {
				x.append("<link>").append(xml(str(i, "link"))).append("</link><description>").append(xml(str(i, "description")))
						.append("</description><content:encoded>").append(xml(str(i, "content"))).append("</content:encoded><pubDate>")
						.append(format("EEE, dd MMM yyyy HH:mm:ss Z", date)).append("</pubDate><enclosure type=\"image/png\" url=\"")
						.append(xml(str(i, "thumbnail"))).append("\"/></item>\n");
			}
		}
		return x.append(atom ? "</feed>" : "</channel></rss>").toString();
	}

	/** The content with its version (a hash of it) first; ver=T keeps only the version (and swiping), page slices listKey. */
	private static Map<String, Object> versioned(Map<String, Object> content, Map<String, String> q, String listKey) {
		Map<String, Object> m = of("version", Integer.toHexString(json(content).hashCode()));
		if ("T".equals(q.get("ver"))) {
			if (content.containsKey("swiping")) {
				m.put("swiping", content.get("swiping"));
			}
			return m;
		}
		m.putAll(content);
		if (listKey != null) {
			List<Object> all = list(content.get(listKey));
			int page = Integer.parseInt(q.getOrDefault("page", "1")), pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			if (q.containsKey("page")) {
				m.put(listKey, all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE)));
			}
			m.put("current_page", page);
			m.put("total_pages", q.containsKey("page") ? pages : 1);
		}
		return m;
	}

	private Set<String> redeemed(String rid, Object coupon) {
		return redemptions.computeIfAbsent(rid + "|" + str(coupon, "id"), k -> new HashSet<>());
	}

	private static Map<String, Object> error(String message) {
		return of("error_code", "0", "error_message", message);
	}

	private static Map<String, Object> of(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/** The item whose key equals value; throws (an error reply) when there is none. */
	private static Map<String, Object> find(List<Object> items, String key, String value) {
		for (Object i : items) {
			if (str(i, key).equals(value)) {
				return map(i);
			}
		}
		throw new IllegalArgumentException(key + " " + value);
	}

	private static List<Object> strip(List<Object> items, String... keys) {
		List<Object> out = new ArrayList<>();
		for (Object i : items) {
			Map<String, Object> row = new LinkedHashMap<>(map(i));
			for (String k : keys) {
				row.remove(k);
			}
			out.add(row);
		}
		return out;
	}

	/** Newest first by the date field. */
	private static List<Object> sorted(List<Object> items, String key) {
		List<Object> out = new ArrayList<>(items);
		out.sort((a, b) -> str(b, key).compareTo(str(a, key)));
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		if (o == null) {
			throw new IllegalArgumentException("missing section");
		}
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o == null ? new ArrayList<>() : (List<Object>) o;
	}

	private static String str(Object o, String key) {
		Object v = map(o).get(key);
		return v == null ? "" : v.toString();
	}

	/** A number field; a missing one counts as unlimited. */
	private static long num(Object o, String key) {
		return str(o, key).isEmpty() ? Long.MAX_VALUE : Long.parseLong(str(o, key));
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** Milliseconds of a "yyyy-MM-dd HH:mm:ss" UTC date. */
	private static long time(String date) {
		SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(date).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	private static void form(String text, Map<String, String> q) {
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object v : (List<?>) o) {
				b.append(b.length() == 0 ? "[" : ",").append(json(v));
			}
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String)) {
			return String.valueOf(o);
		}
		for (char c : ((String) o).toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + b + "\"";
	}

	/** The JSON value at pos[0] as LinkedHashMap, ArrayList, String, Long, Double, Boolean or null. */
	static Object parse(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
		char c = s.charAt(pos[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			pos[0]++;
			while (true) {
				while (",\n\r\t ".indexOf(s.charAt(pos[0])) >= 0) {
					pos[0]++;
				}
				if (s.charAt(pos[0]) == (c == '{' ? '}' : ']')) {
					break;
				}
				if (c == '{') {
					String key = (String) parse(s, pos);
					pos[0] = s.indexOf(':', pos[0]) + 1;
					m.put(key, parse(s, pos));
				} else {
					l.add(parse(s, pos));
				}
			}
			pos[0]++;
			return c == '{' ? m : l;
		}
		StringBuilder b = new StringBuilder();
		if (c == '"') {
			while ((c = s.charAt(++pos[0])) != '"') {
				if (c == '\\') {
					c = s.charAt(++pos[0]);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
						pos[0] += 4;
					} else if (c == 'n' || c == 't') {
						c = c == 'n' ? '\n' : '\t';
					}
				}
				b.append(c);
			}
			pos[0]++;
			return b.toString();
		}
		while (",}] \n\r\t".indexOf(s.charAt(pos[0])) < 0) {
			b.append(s.charAt(pos[0]++));
		}
		String t = b.toString();
		return t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : t.equals("null") ? null
				: t.contains(".") ? (Object) Double.valueOf(t) : Long.valueOf(t);
	}
}

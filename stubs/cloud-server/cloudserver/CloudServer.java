// Stands in for the app's own cloud server (Constants.SERVER), which can't be had here. A small program
// of its own, JDK only: it serves every path the app posts to (form-encoded POSTs, plain-text replies)
// over HTTPS on a loopback port, with a self-signed certificate for localhost that it makes at start
// with the JDK's keytool. It knows the user by the "email" in the sign-in stand-in's token and keeps
// users, their registration, three calendar slots each, share lists, links and the uploads in its
// data folder (store.properties, terms.txt, analysis-codes.txt, analysis/, translations.txt).
// Start: java stubs/cloud-server/cloudserver/CloudServer.java [port] [data folder]
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

	public static final String STORE_PASSWORD = "localhost";
	static final String TERMS = "Cloud Terms\n\nYour calendars are kept on the cloud server so that you and the accounts\n"
			+ "you share them with can use them. Erasing your account deletes them.\n";

	final Path dir;
	final TreeMap<String, String> db = new TreeMap<>();
	final HttpsServer server;

	public static void main(String[] args) throws Exception {
		CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, Path.of(args.length > 1 ? args[1] : "cloud-data"));
		System.out.println("Cloud server replacement at https://localhost:" + s.port() + "/ (data in " + s.dir.toAbsolutePath() + ")");
	}

	/** Starts on the loopback port (0 takes a free one), making the data folder and a new certificate. */
	public static CloudServer start(int port, Path dir) throws Exception {
		return new CloudServer(port, dir);
	}

	private CloudServer(int port, Path dir) throws Exception {
		this.dir = dir;
		Files.createDirectories(dir.resolve("analysis"));
		if (!Files.exists(dir.resolve("terms.txt"))) Files.writeString(dir.resolve("terms.txt"), TERMS);
		if (!Files.exists(dir.resolve("analysis-codes.txt"))) Files.writeString(dir.resolve("analysis-codes.txt"), "");
		if (Files.exists(store())) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(store())) {
				p.load(in);
			}
			for (String k : p.stringPropertyNames()) db.put(k, p.getProperty(k));
		}
		Path ks = keyStore();
		Files.deleteIfExists(ks);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.redirectErrorStream(true).start();
		String out = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloud-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The PKCS12 key store (password STORE_PASSWORD) holding the certificate made at start. */
	public Path keyStore() {
		return dir.resolve("localhost.p12");
	}

	public void stop() {
		server.stop(0);
	}

	private Path store() {
		return dir.resolve("store.properties");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "");
				return;
			}
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) continue;
				String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				if (!value.equals("null")) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), value);
			}
			synchronized (db) {
				String[] answer = answer(ex.getRequestURI().getPath().substring(1), form);
				reply(ex, Integer.parseInt(answer[0]), answer[1]);
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String[] r(int code, String body) {
		return new String[] {"" + code, body};
	}

	/** The status and body for one request. */
	private String[] answer(String path, Map<String, String> f) throws IOException {
		if (path.equals("uploadanalysis2")) return uploadAnalysis(f);
		if (path.equals("uploadtranslation2")) {
			String line = String.join("\t", clean(f.get("country")), clean(f.get("original")), clean(f.get("replacement")), clean(f.get("notes")));
			Files.writeString(dir.resolve("translations.txt"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return r(200, "OK");
		}
		String me = user(f.get("token"));
		if (me == null) return r(403, "");
		boolean registered = db.containsKey("user." + me + ".checksum");
		switch (path) {
			case "checkuserregistration":
				return registered ? r(200, "OK") : r(201, terms());
			case "registeruser2":
				if (registered) return r(200, "OK");
				if (!String.valueOf(checksum(terms())).equals(f.get("checksum"))) return r(400, "Terms changed, read them again");
				db.put("user." + me + ".checksum", f.get("checksum"));
				db.put("user." + me + ".language", String.valueOf(f.get("language")));
				return saved(201, "Created");
			case "getlist2":
				if (!registered) return r(200, "0");
				return r(200, "1:" + name(me, 1) + "2:" + name(me, 2) + "3:" + name(me, 3));
		}
		if (!registered) return r(403, "");
		int slot = f.containsKey("slot") ? parseInt(f.get("slot")) : 0;
		String cal = "cal." + me + "." + slot;
		switch (path) {
			case "eraseuser":
				// Its own keys only: user.<me>.<field>, cal.<me>.<slot>.<field>, share.<me>.<slot>, legacy.<me>.<field>.
				String own = Pattern.quote(me);
				db.keySet().removeIf(k -> k.matches("(user|legacy)\\." + own + "\\.\\w+|cal\\." + own + "\\.\\d+\\.\\w+|share\\." + own + "\\.\\d+")
						|| k.startsWith("link.") && db.get(k).startsWith(me + ";"));
				db.replaceAll((k, v) -> k.startsWith("share.") ? without(v, me) : v);
				return saved(200, "OK");
			case "uploadprevious":
				for (String field : List.of("shifts", "tags", "publichols", "days", "ids", "cols", "shiftCycle")) {
					if (f.containsKey(field)) db.put("legacy." + me + "." + field, f.get(field));
				}
				return saved(200, "OK");
			case "getaccesslist2":
				StringBuilder access = new StringBuilder();
				for (Map.Entry<String, String> e : db.entrySet()) {
					if (!e.getKey().startsWith("share.") || !names(e.getValue()).contains(me)) continue;
					String ownerSlot = e.getKey().substring(6), name = db.get("cal." + ownerSlot + ".name");
					int dot = ownerSlot.lastIndexOf('.');
					if (name != null) access.append(';').append(ownerSlot.substring(dot + 1)).append(',').append(name).append(',').append(ownerSlot, 0, dot);
				}
				return r(200, access.length() == 0 ? "0" : access.toString());
			case "getprevious":
				String previous = db.get("legacy." + String.valueOf(f.get("owner")).toLowerCase() + "." + f.get("key"));
				return previous == null ? r(404, "") : r(200, previous);
			case "sharewithlink":
				String target = db.get("link." + f.get("sharelink"));
				if (target == null) return r(404, "");
				String[] owner = target.split(";");
				String shares = db.getOrDefault("share." + target.replace(';', '.'), "");
				if (!names(shares).contains(me)) db.put("share." + target.replace(';', '.'), shares + ";" + me);
				return saved(200, owner[1] + ";" + owner[0] + ";" + db.get("cal." + owner[0] + "." + owner[1] + ".name"));
		}
		if (slot < 1 || slot > 3) return r(400, "Bad slot");
		boolean taken = db.containsKey(cal + ".name");
		switch (path) {
			case "sendcalendar2":
				if ("true".equals(f.get("check")) && taken) return r(402, "Slot has data");
				if (f.get("data") == null) return r(400, "No data");
				db.put(cal + ".name", cleanName(f.get("name")));
				db.put(cal + ".data", f.get("data"));
				db.put(cal + ".modified", "" + modified(f));
				return saved(200, "OK");
			case "renamecalendar2":
				if (!taken) return r(404, "");
				db.put(cal + ".name", cleanName(f.get("name")));
				db.put(cal + ".modified", "" + modified(f));
				return saved(200, "OK");
			case "deletecalendar2":
				db.keySet().removeIf(k -> k.startsWith(cal + ".") || k.equals("share." + me + "." + slot)
						|| k.startsWith("link.") && db.get(k).equals(me + ";" + slot));
				return saved(200, "OK");
			case "getcalendar_nov25":
				return taken ? r(200, "!" + db.get(cal + ".name") + ".shft!" + db.get(cal + ".data")) : r(404, "");
			case "getcalendar":
				return taken ? r(200, "!" + db.get(cal + ".name") + "!" + db.get(cal + ".data")) : r(404, "");
			case "getcalendar2":
				return calendar(cal, f);
			case "download":
				String creator = String.valueOf(f.get("owner")).toLowerCase();
				String owned = "cal." + creator + "." + slot;
				return db.containsKey(owned + ".name") ? r(200, "!" + creator + "!" + db.get(owned + ".data")) : r(404, "");
			case "getsharedcalendar2":
				String from = String.valueOf(f.get("owner")).toLowerCase();
				if (!names(db.getOrDefault("share." + from + "." + slot, "")).contains(me)) return r(413, "");
				return calendar("cal." + from + "." + slot, f);
			case "igetsharedlist_s25":
				StringBuilder list = new StringBuilder();
				for (String user : names(db.getOrDefault("share." + me + "." + slot, ""))) {
					list.append(';').append(user).append(',').append(db.containsKey("user." + user + ".checksum") ? 1 : 0);
				}
				return r(200, list.toString());
			case "setsharedlist2":
				List<String> users = names(String.valueOf(f.get("sharedlist")).toLowerCase().replace(",", ""));
				db.put("share." + me + "." + slot, users.stream().map(u -> ";" + u).collect(Collectors.joining()));
				return saved(200, "OK");
			case "generatelink":
				if (!taken) return r(404, "");
				for (Map.Entry<String, String> e : db.entrySet()) {
					if (e.getKey().startsWith("link.") && e.getValue().equals(me + ";" + slot)) return r(200, e.getKey().substring(5));
				}
				byte[] random = new byte[6];
				new SecureRandom().nextBytes(random);
				String code = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
				db.put("link." + code, me + ";" + slot);
				return saved(200, code);
			case "revokelink":
				db.values().removeIf(v -> v.equals(me + ";" + slot));
				return saved(200, "OK");
		}
		return r(404, "");
	}

	/** getcalendar2: 412 when the caller's copy (modified) is as new as the stored one. */
	private String[] calendar(String cal, Map<String, String> f) {
		if (!db.containsKey(cal + ".name")) return r(404, "");
		long since = parseLong(f.get("modified"));
		if (since > 0 && Long.parseLong(db.get(cal + ".modified")) <= since) return r(412, "");
		return r(200, "!" + db.get(cal + ".name") + ".shft!" + db.get(cal + ".data"));
	}

	private String[] uploadAnalysis(Map<String, String> f) throws IOException {
		String code = f.getOrDefault("code", "").trim();
		if (code.isEmpty() || !Files.readAllLines(dir.resolve("analysis-codes.txt")).stream().map(String::trim).anyMatch(code::equals)) {
			return r(403, "");
		}
		if (f.get("data") == null) return r(400, "No data");
		String file = System.currentTimeMillis() + "-" + code.replaceAll("\\W", "_") + "-" + cleanName(f.get("filename")).replaceAll("\\W", "_") + ".shft";
		Files.write(dir.resolve("analysis").resolve(file), Base64.getDecoder().decode(f.get("data")));
		return r(200, "OK");
	}

	private String[] saved(int code, String body) throws IOException {
		Properties p = new Properties();
		p.putAll(db);
		Path tmp = dir.resolve("store.tmp");
		try (OutputStream out = Files.newOutputStream(tmp)) {
			p.store(out, "cloud server replacement");
		}
		Files.move(tmp, store(), StandardCopyOption.REPLACE_EXISTING);
		return r(code, body);
	}

	/** The e-mail in an unexpired JWT-shaped token (header.payload.sig, payload base64 JSON), or null. */
	static String user(String token) {
		if (token == null) return null;
		String[] parts = token.split("\\.");
		if (parts.length != 3) return null;
		String json;
		try {
			json = new String(Base64.getDecoder().decode(parts[1].replace('-', '+').replace('_', '/').replace("=", "")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Matcher email = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
		Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(json);
		if (!email.find() || !exp.find() || Long.parseLong(exp.group(1)) * 1000 < System.currentTimeMillis()) return null;
		return email.group(1).toLowerCase();
	}

	/** The terms as the app shows them: each line the app reads, with "\n" after it. */
	private String terms() throws IOException {
		return Files.readString(dir.resolve("terms.txt")).lines().map(l -> l + "\n").collect(Collectors.joining());
	}

	/** The app's terms checksum (activities/CloudTermsActivity): the sum of the text's bytes, negative ones plus 127. */
	static int checksum(String text) {
		int sum = 0;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) sum += b < 0 ? b + 127 : b;
		return sum;
	}

	private String name(String me, int slot) {
		return db.getOrDefault("cal." + me + "." + slot + ".name", "null");
	}

	private static List<String> names(String list) {
		List<String> out = new ArrayList<>();
		for (String s : list.split(";")) if (!s.trim().isEmpty()) out.add(s.trim());
		return out;
	}

	private static String without(String list, String user) {
		return names(list).stream().filter(u -> !u.equals(user)).map(u -> ";" + u).collect(Collectors.joining());
	}

	/** A calendar name the app's parsers can read back: none of ! / \ , ; : nor the word null. */
	private static String cleanName(String name) {
		String n = String.valueOf(name).replaceAll("[!/\\\\,;:\\r\\n]", "").replace("null", "").trim();
		return n.isEmpty() ? "Calendar" : n;
	}

	private static String clean(String s) {
		return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	private static long modified(Map<String, String> f) {
		long m = parseLong(f.get("modified"));
		return m > 0 ? m : System.currentTimeMillis();
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int parseInt(String s) {
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, parseLong(s)));
	}
}

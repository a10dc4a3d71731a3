// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server: a loopback HTTP server that answers every call (POST or GET, parameters in
 * the query string) with 200 and a text body computed from its in-memory state and the request.
 * Calls other than the four below need a live session (SESSION_ID); without one they get "logout".
 */
public final class Server {
	/** Calls made before a login exists (ForgotPassword is sent with the empty SESSION_ID). */
	static final Set<String> OPEN = Set.of("LoginPositionServletPlain", "PartialLoginServlet",
			"UserFreeRegistrationServlet", "ForgotPassword");
	static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});
	private final Path dataDir;
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Handshake> handshakes = new CopyOnWriteArrayList<>();
	private final Map<String, Handshake> handshakeByEncGuid = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, List<String[]>> messages = new LinkedHashMap<>();
	private final List<String> log = new ArrayList<>();

	private Server(HttpServer http, Path dataDir) {
		this.http = http;
		this.dataDir = dataDir;
	}

	public static Server start(int port, Path dataDir) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		Server s = new Server(http, dataDir);
		for (String line : Files.readAllLines(dataDir.resolve("users.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			s.addUser(User.parse(line));
		}
		Login.install(s);
		Settings.install(s);
		Market.install(s);
		http.createContext("/", s::handle);
		http.setExecutor(s.pool);
		http.start();
		s.log("started at " + s.url() + " with " + s.users.size() + " users");
		return s;
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, Path.of("stubs/data"));
		new CountDownLatch(1).await();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public Path dataDir() {
		return dataDir;
	}

	/** Registers the handler of a call, by the last segment of its path. */
	public void on(String callName, Call c) {
		calls.put(callName, c);
	}

	public void log(String line) {
		synchronized (log) {
			log.add(line);
		}
		System.out.println("[stand-in] " + line);
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** By name, ignoring case; null if unknown. */
	public User user(String name) {
		synchronized (users) {
			return users.get(name.trim().toLowerCase(Locale.ROOT));
		}
	}

	public List<User> users() {
		synchronized (users) {
			return new ArrayList<>(users.values());
		}
	}

	/** Adds a user; false (and nothing added) when the name is taken. */
	public boolean addUser(User u) {
		synchronized (users) {
			return users.putIfAbsent(u.name.toLowerCase(Locale.ROOT), u) == null;
		}
	}

	/** Queues a broker message for the user; the next pingPong of the user's session delivers it. */
	public void message(String userName, String type, String text) {
		synchronized (messages) {
			messages.computeIfAbsent(userName.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
					.add(new String[] { LocalTime.now().format(HMS), type, text });
		}
	}

	/** Takes the user's queued messages ({time, type, text}), oldest first. */
	List<String[]> takeMessages(String userName) {
		synchronized (messages) {
			List<String[]> m = messages.remove(userName.toLowerCase(Locale.ROOT));
			return m == null ? List.of() : m;
		}
	}

	Handshake newHandshake(String guid, String key, String iv, String positions) {
		Handshake h = new Handshake(guid, key, iv, positions);
		handshakes.add(h);
		return h;
	}

	/** The handshake whose key and IV decrypt encGuid to its own GUID, or null. */
	Handshake handshakeOf(String encGuid) {
		if (encGuid.isEmpty()) return null;
		Handshake h = handshakeByEncGuid.get(encGuid);
		if (h != null) return h;
		for (Handshake c : handshakes) {
			if (c.guid.equals(c.decrypt(encGuid))) {
				handshakeByEncGuid.put(encGuid, c);
				return c;
			}
		}
		return null;
	}

	Session newSession(User u, Handshake h) {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 24; i++) id.append(Integer.toHexString(User.RANDOM.nextInt(16)));
		Session s = new Session(id.toString(), u, h);
		sessions.put(s.id, s);
		return s;
	}

	/** The live session of that id, or null. */
	public Session session(String id) {
		Session s = sessions.get(id);
		return s == null || s.ended ? null : s;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Request r = new Request(this, ex.getRequestURI().getRawQuery());
		String body;
		try {
			Call c = calls.get(name);
			if (c == null) {
				log("unknown call " + name);
				body = "Error";
			} else if (!OPEN.contains(name) && r.session() == null) {
				body = "logout";
			} else {
				body = c.answer(r);
			}
		} catch (Exception e) {
			log("call " + name + " failed: " + e);
			e.printStackTrace(System.out);
			body = "Error";
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A JSON string literal. */
	public static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}

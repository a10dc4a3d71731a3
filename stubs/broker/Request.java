// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One call as the stand-in sees it: its query parameters and the handshake it uses. */
public final class Request {
	private final Server server;
	private final Map<String, String> params = new HashMap<>();
	private Handshake handshake;
	private boolean handshakeLooked;

	Request(Server server, String rawQuery) {
		this.server = server;
		if (rawQuery == null) return;
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.putIfAbsent(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The URL-decoded parameter, "" when absent. */
	public String raw(String name) {
		return params.getOrDefault(name, "");
	}

	/** The parameter decrypted with this request's handshake; "" when empty or not decryptable. */
	public String dec(String name) {
		String v = raw(name);
		Handshake h = handshake();
		if (v.isEmpty() || h == null) return "";
		String plain = h.decrypt(v);
		return plain == null ? "" : plain;
	}

	/** Encrypted with this request's handshake ("" when the request has none). */
	public String encrypt(String plain) {
		Handshake h = handshake();
		return h == null ? "" : h.encrypt(plain);
	}

	/** The handshake whose key and IV decrypt the GUID parameter to its own GUID, or null. */
	public synchronized Handshake handshake() {
		if (!handshakeLooked) {
			handshakeLooked = true;
			handshake = server.handshakeOf(raw("GUID"));
		}
		return handshake;
	}

	/** The session named by SESSION_ID; null when unknown or ended. */
	public Session session() {
		return server.session(raw("SESSION_ID"));
	}
}

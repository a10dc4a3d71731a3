// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/** Handshake, login, accounts, forgot password, demo registration, ping-pong and logout. */
final class Login {
	private Login() {}

	/** The app version this server expects; older apps must update, newer ones find it outdated. */
	static final int APP_VERSION = 3;
	static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	static void install(Server s) {
		s.on("LoginPositionServletPlain", r -> handshake(s, r));
		s.on("PartialLoginServlet", r -> login(s, r));
		s.on("GetAccountPlain", Login::accounts);
		s.on("ForgotPassword", r -> forgotPassword(s, r));
		s.on("UserFreeRegistrationServlet", r -> register(s, r));
		s.on("pingPong", r -> pingPong(s, r));
		s.on("LogOut", r -> {
			Session ss = r.session();
			ss.end();
			s.log("logout of " + ss.user.name + " (session " + ss.id + ")");
			return "Success";
		});
	}

	static String randomText(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(ALNUM.charAt(User.RANDOM.nextInt(ALNUM.length())));
		return b.toString();
	}

	/** Four distinct positions from 1 to 8 (every password has at least 8 characters), ascending. */
	static String positions() {
		TreeSet<Integer> p = new TreeSet<>();
		while (p.size() < 4) p.add(1 + User.RANDOM.nextInt(8));
		StringBuilder b = new StringBuilder();
		for (int i : p) b.append(b.length() == 0 ? "" : ";").append(i);
		return b.toString();
	}

	static String handshake(Server s, Request r) {
		Handshake h = s.newHandshake(UUID.randomUUID().toString(), randomText(32), randomText(16), positions());
		String update = "No";
		try {
			int v = Integer.parseInt(r.raw("AppVersion").trim());
			if (v < APP_VERSION) update = "Yes";
			else if (v > APP_VERSION) update = "ServerOutDated";
		} catch (NumberFormatException e) {
			// no version given: let the app go on
		}
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
		return String.join("|", now, h.positions, h.guid, h.key, h.iv, "", s.url(), update, "true");
	}

	static String login(Server s, Request r) {
		Handshake h = r.handshake();
		if (h == null) return loginReply(r, "", -1, 0, "", "");
		String name = r.dec("userid").trim();
		User u = s.user(name);
		if (u == null) {
			s.log("login refused: unknown user '" + name + "'");
			return loginReply(r, "", -1, 0, "", h.positions);
		}
		synchronized (u) {
			if (u.locked) {
				s.log("login refused: " + u.name + " is locked");
				return loginReply(r, "", 1, 0, "", h.positions);
			}
			String[] pos = h.positions.split(";");
			StringBuilder expected = new StringBuilder();
			for (String p : pos) expected.append(u.password.charAt(Integer.parseInt(p) - 1));
			if (!expected.toString().equals(r.dec("password"))) {
				h.positions = positions();
				s.log("login refused: wrong characters for " + u.name);
				return loginReply(r, "", 6, 0, "", h.positions);
			}
			int id = u.mustChangePassword && u.mustChangePin ? 10
					: u.mustChangePassword ? 3 : u.mustChangePin ? 9 : u.pinExpired ? 14 : 0;
			Session ss = s.newSession(u, h);
			s.message(u.name, "WELCOME", "Welcome " + u.name + ", you logged in at "
					+ LocalTime.now().format(Server.HMS) + ".");
			s.log("login of " + u.name + " (identifier " + id + ", session " + ss.id + ")");
			return loginReply(r, u.code, id, u.lastOrderNo + 1, ss.id, h.positions);
		}
	}

	static String loginReply(Request r, String userCode, int identifier, long maxOrder, String sessionId,
			String positions) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("userCode", r.encrypt(userCode));
		m.put("identifier", String.valueOf(identifier));
		m.put("maxOrder", String.valueOf(maxOrder));
		m.put("FeedSessionID", sessionId);
		m.put("checkPriceLimit", "true");
		m.put("versionDetails", APP_VERSION + ".0");
		m.put("positionTitles", "Collateral,Open Position");
		m.put("customErrorMessage", "");
		m.put("BrokerName", "Stand-in Securities");
		m.put("BrokerCode", "001");
		m.put("BrokerShortName", "SIS");
		m.put("BrokerURL", "https://broker.example/");
		m.put("PasswordPosition", positions);
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			b.append(b.length() == 1 ? "" : ",").append(Server.json(e.getKey())).append(':')
					.append(Server.json(e.getValue()));
		}
		return b.append('}').toString();
	}

	static String accounts(Request r) {
		User u = r.session().user;
		StringBuilder b = new StringBuilder("[");
		synchronized (u) {
			for (String[] a : u.accounts) {
				b.append(b.length() == 1 ? "" : ",").append('[').append(Server.json(a[0])).append(',')
						.append(Server.json(a[1])).append(']');
			}
		}
		return b.append(']').toString();
	}

	static String forgotPassword(Server s, Request r) {
		User u = s.user(r.dec("UserID"));
		String email = r.dec("Email").trim();
		if (u == null || !u.email.equalsIgnoreCase(email)) {
			s.log("forgot password refused: no user with that name and email");
			return "Fail|Unable to send new password on your registered email address!";
		}
		String pw = User.newPassword();
		u.resetPassword(pw);
		s.log("MAIL to " + u.email + ": the new password of " + u.name + " is " + pw);
		return "Success|Your new password has been sent to your registered email address!";
	}

	static int demoCount;

	static String register(Server s, Request r) {
		String name = r.raw("name").trim(), email = r.raw("email").trim(), cnic = r.raw("CNIC").trim();
		String city = r.raw("city").trim(), mobile = r.raw("mobileNumber").trim();
		String userName = r.raw("userName").trim();
		if (userName.isEmpty()) userName = email;
		for (User o : s.users()) {
			if (o.name.equalsIgnoreCase(userName) || o.email.equalsIgnoreCase(email)) {
				return "This email address is already registered. Please use another one.";
			}
		}
		String code, pw = User.newPassword(), pin = User.digits(4);
		synchronized (Login.class) {
			code = "D" + (9001 + demoCount++);
		}
		User u = new User(userName, pw, pin, email, mobile, code);
		u.demo = true;
		u.accounts.add(new String[] { code, name, User.money(1000000) });
		if (!s.addUser(u)) return "This email address is already registered. Please use another one.";
		s.log("registered demo user " + userName + " (" + name + ", " + city + ", CNIC " + cnic + ", device "
				+ r.raw("device") + ")");
		s.log("MAIL to " + email + ": demo user " + userName + ", password " + pw + ", PIN " + pin
				+ ", account " + code);
		return "Thank you for registering! Your demo user name, password and PIN have been sent to " + email + ".";
	}

	static String pingPong(Server s, Request r) {
		Session ss = r.session();
		String enc = r.encrypt(ss.userCode);
		List<String> out = new ArrayList<>();
		for (String[] m : s.takeMessages(ss.user.name)) out.add(m[0] + "``" + m[1] + "``" + m[2] + "``" + enc);
		return String.join("<>", out);
	}
}

// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A user of the stand-in, loaded from users.txt (format in that file's first lines) or registered
 * as a demo user at run time. Fields are read under the user's lock; change them through the
 * synchronized methods.
 */
public final class User {
	static final SecureRandom RANDOM = new SecureRandom();
	static final long DAY = 24L * 60 * 60 * 1000;
	static final long PASS_CODE_LIFE = 30L * 60 * 1000;

	public final String name;
	public String password;
	public String pin;
	public String email;
	public String mobile;
	/** The user code the app gets (encrypted) at login and finds in each broker message. */
	public final String code;
	public boolean mustChangePassword, mustChangePin, pinExpired, locked, demo;
	/** When the password last changed (millis); 0 for users from the file. */
	public long passwordChangedAt;
	/** The current and up to five earlier passwords, newest last. */
	public final List<String> passwordHistory = new ArrayList<>();
	/** Pass code for creating a PIN, null when none is pending, and when it expires (millis). */
	public String passCode;
	public long passCodeExpires;
	/** Highest client order number seen; the login hands out the next one as maxOrder. */
	public long lastOrderNo;
	/** {accountNo, accountName, cash as text with two decimals}. */
	public final List<String[]> accounts = new ArrayList<>();

	public User(String name, String password, String pin, String email, String mobile, String code) {
		this.name = name;
		this.password = password;
		this.pin = pin;
		this.email = email;
		this.mobile = mobile;
		this.code = code;
		passwordHistory.add(password);
	}

	/** Parses one users.txt line: name|password|PIN|email|mobile|userCode|flags|accounts. */
	static User parse(String line) {
		String[] f = line.split("\\|", -1);
		if (f.length != 8) throw new IllegalArgumentException("users.txt: 8 fields expected: " + line);
		User u = new User(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim());
		for (String flag : f[6].split(",")) {
			switch (flag.trim().toLowerCase(Locale.ROOT)) {
			case "mustchangepassword": u.mustChangePassword = true; break;
			case "mustchangepin": u.mustChangePin = true; break;
			case "pinexpired": u.pinExpired = true; break;
			case "locked": u.locked = true; break;
			case "demo": u.demo = true; break;
			case "-": case "": break;
			default: throw new IllegalArgumentException("users.txt: unknown flag " + flag + ": " + line);
			}
		}
		for (String acc : f[7].split(";")) {
			if (acc.isBlank()) continue;
			String[] a = acc.split(":", -1);
			u.accounts.add(new String[] { a[0].trim(), a[1].trim(), money(Double.parseDouble(a[2].trim())) });
		}
		return u;
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/** Random digits, e.g. for a PIN or a pass code. */
	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append((char) ('0' + RANDOM.nextInt(10)));
		return b.toString();
	}

	/** A random password the app accepts: capital, small letters then three digits (9 characters). */
	static String newPassword() {
		String upper = "ABCDEFGHJKLMNPQRSTUVWXYZ", lower = "abcdefghijkmnopqrstuvwxyz";
		StringBuilder b = new StringBuilder();
		b.append(upper.charAt(RANDOM.nextInt(upper.length())));
		for (int i = 0; i < 5; i++) b.append(lower.charAt(RANDOM.nextInt(lower.length())));
		return b.append(digits(3)).toString();
	}

	public synchronized String[] account(String accountNo) {
		for (String[] a : accounts) if (a[0].equals(accountNo)) return a;
		return null;
	}

	public synchronized double cash(String accountNo) {
		String[] a = account(accountNo);
		return a == null ? 0 : Double.parseDouble(a[2]);
	}

	public synchronized void noteOrderNo(long orderNo) {
		lastOrderNo = Math.max(lastOrderNo, orderNo);
	}

	/** True when the password is the current one or one of the five before it. */
	public synchronized boolean usedPassword(String pw) {
		return passwordHistory.contains(pw);
	}

	/** A change by the user: clears the must-change flag and starts the 24-hour wait. */
	public synchronized void changePassword(String pw) {
		setPassword(pw);
		passwordChangedAt = System.currentTimeMillis();
		mustChangePassword = false;
	}

	/** A new password made by the server (forgot password): the user must change it at login. */
	public synchronized void resetPassword(String pw) {
		setPassword(pw);
		mustChangePassword = true;
	}

	private void setPassword(String pw) {
		password = pw;
		passwordHistory.add(pw);
		while (passwordHistory.size() > 6) passwordHistory.remove(0);
	}

	public synchronized void changePin(String newPin) {
		pin = newPin;
		mustChangePin = false;
		pinExpired = false;
		passCode = null;
	}

	/** A fresh 12-digit pass code valid for 30 minutes. */
	public synchronized String newPassCode() {
		passCode = digits(12);
		passCodeExpires = System.currentTimeMillis() + PASS_CODE_LIFE;
		return passCode;
	}

	public synchronized boolean passCodePending() {
		return passCode != null && System.currentTimeMillis() < passCodeExpires;
	}
}

// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

/** Create PIN (pass code, then the PIN), change PIN and change password. */
final class Settings {
	private Settings() {}

	static void install(Server s) {
		s.on("CreatePin", r -> r.raw("passcode").isEmpty() && r.raw("newpin").isEmpty()
				? passCode(s, r) : createPin(s, r));
		s.on("ChangePin", r -> changePin(s, r));
		s.on("ChangePassword", r -> changePassword(s, r));
	}

	/** Checks the password, email and mobile number and sends a pass code by mail and SMS. */
	static String passCode(Server s, Request r) {
		User u = r.session().user;
		synchronized (u) {
			if (u.demo) return "Demo User";
			if (u.accounts.isEmpty()) return "Account Not Allocate";
			if (!u.password.equals(r.dec("password"))) return "Password is wrong";
			if (!u.email.equalsIgnoreCase(r.dec("email").trim())) return "Email is wrong";
			if (!u.mobile.equals(r.raw("mobileno").trim())) return "Mobile is wrong";
			if (u.passCodePending() && !"must".equalsIgnoreCase(r.raw("type"))) return "Last Request Not Expire";
			String code = u.newPassCode();
			s.log("MAIL to " + u.email + ": the pass code of " + u.name + " is " + code + ", valid for 30 minutes");
			s.log("SMS to " + u.mobile + ": the pass code of " + u.name + " is " + code + ", valid for 30 minutes");
			return "ALL Correct Both";
		}
	}

	/** Sets the PIN with a pass code from passCode. */
	static String createPin(Server s, Request r) {
		User u = r.session().user;
		String code = r.dec("passcode").trim(), pin = r.dec("newpin"), confirm = r.dec("confirmpin");
		synchronized (u) {
			if (u.passCode == null || !u.passCode.equals(code)) return "Pass Code Not Matched";
			if (!u.passCodePending()) return "Pass Code Expire";
			if (!pin.equals(confirm)) return "New PIN and confirm PIN should be same";
			u.changePin(pin);
			s.log("PIN of " + u.name + " created with a pass code");
			return "PIN Changed";
		}
	}

	static String changePin(Server s, Request r) {
		User u = r.session().user;
		String pin = r.dec("newpin"), old = r.dec("oldpin");
		synchronized (u) {
			if (!u.password.equals(r.dec("password"))) return "Invalid/Wrong Password";
			if (!u.pin.equals(old)) return "Invalid old PIN";
			if (pin.equals(old)) return "New PIN should be different form old PIN";
			if (!pin.equals(r.dec("confirmpin"))) return "New PIN and confirm PIN should be same";
			u.changePin(pin);
			s.log("PIN of " + u.name + " changed");
			return "Pin changed successfully !";
		}
	}

	static String changePassword(Server s, Request r) {
		User u = s.user(r.dec("userid"));
		if (u == null || u != r.session().user) return "User not exist";
		String pw = r.dec("changepass");
		synchronized (u) {
			boolean must = "must".equalsIgnoreCase(r.raw("changeType")) && u.mustChangePassword;
			if (!u.password.equals(r.dec("currentpass"))) return "Invalid old password";
			if (!must && System.currentTimeMillis() - u.passwordChangedAt < User.DAY) {
				return "You cannot change password more than once in 24 hours";
			}
			if (u.usedPassword(pw)) return "New password must not match previous six passwords";
			u.changePassword(pw);
			s.log("password of " + u.name + " changed");
			return "Password changed successfully";
		}
	}
}

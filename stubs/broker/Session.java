// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

/** One logged-in session, named by the FeedSessionID the login handed out. */
public final class Session {
	public final String id;
	public final User user;
	/** The handshake the login came through. */
	public final Handshake handshake;
	/** The user's code in plain text; the app gets it encrypted. */
	public final String userCode;
	public volatile boolean ended;

	Session(String id, User user, Handshake handshake) {
		this.id = id;
		this.user = user;
		this.handshake = handshake;
		this.userCode = user.code;
	}

	public void end() {
		ended = true;
	}
}

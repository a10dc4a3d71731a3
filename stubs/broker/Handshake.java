// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

/**
 * What one LoginPositionServletPlain call handed out: the GUID, the key and IV texts every later
 * call of that app run encrypts with, and the password positions the next login must answer.
 */
public final class Handshake {
	public final String guid;
	public final String key;
	public final String iv;
	/** Four ascending positions (1-based) joined by ';', as the app is told them. */
	public volatile String positions;

	Handshake(String guid, String key, String iv, String positions) {
		this.guid = guid;
		this.key = key;
		this.iv = iv;
		this.positions = positions;
	}

	public String encrypt(String plain) {
		try {
			return Crypto.encrypt(plain, key, iv);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text, or null when the text is not something this handshake encrypted. */
	public String decrypt(String base64) {
		try {
			return Crypto.decrypt(base64, key, iv);
		} catch (Exception e) {
			return null;
		}
	}
}

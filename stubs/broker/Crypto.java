// Stand-in for the broker's server, used for runs and tests of the app (not the real server).
package broker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's scheme: AES/CBC/PKCS5Padding, key = UTF-8 bytes of the first 32 characters of the
 * lowercase hex SHA-256 of the key text, IV = UTF-8 bytes of the 16-character IV text, Base64
 * (basic, no line breaks) on the wire.
 */
final class Crypto {
	private Crypto() {}

	static String sha256Hex(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : d) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static Cipher cipher(int mode, String keyText, String ivText) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(sha256Hex(keyText).substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(ivText.getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	static String encrypt(String plain, String keyText, String ivText) throws Exception {
		return Base64.getEncoder().encodeToString(
				cipher(Cipher.ENCRYPT_MODE, keyText, ivText).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	static String decrypt(String base64, String keyText, String ivText) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, keyText, ivText).doFinal(Base64.getDecoder().decode(base64)),
				StandardCharsets.UTF_8);
	}
}

package com.rensatra.eclear.OtherUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding. The key and the IV are the UTF-8 bytes of the texts given,
 * so a 32-character key (see SHA256) gives AES-256 and the IV text must be 16 characters. Cipher
 * text travels as Base64 without line breaks.
 */
public class CryptLib {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher.getInstance(TRANSFORMATION);
    }

    /**
     * The SHA-256 of text's UTF-8 bytes as lowercase hex, cut to its first length characters.
     */
    public static String SHA256(String text, int length) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(0, length);
    }

    public String encrypt(String plainText, String key, String iv) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decrypt(String cipherText, String key, String iv) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    // A Cipher each call: Utilities shares one CryptLib between threads, and a Cipher whose init
    // failed (no IV before the first handshake) would stay unusable.
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cx = Cipher.getInstance(TRANSFORMATION);
        cx.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cx;
    }
}

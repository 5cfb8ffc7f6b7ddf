package mam.reader.ilibrary.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests text with the named algorithm ("SHA-1", "SHA-256", ...) over its UTF-8 bytes and returns
 * the digest as lower-case hex.
 */
public class Sha512 {

	/**
	 * algorithm chooses the digest. An unknown name is rethrown as IllegalArgumentException.
	 */
	public static String encrypt(String algorithm, String text){
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// %02x turns each byte, negative ones included, into exactly two hex digits, e.g. -1
			// gives "ff".
			for (byte b : digest) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

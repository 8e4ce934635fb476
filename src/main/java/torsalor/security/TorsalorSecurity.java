/*
 * Converts bytes to lowercase hex text and hex text back to bytes.
 */
package torsalor.security;

/**
 * Hex text of bytes and back.
 */
public class TorsalorSecurity {

	public static String bytes2hex(byte[] bytes) {
		final StringBuilder builder = new StringBuilder();
		// The mask makes negative bytes print as two digits, so -1 gives "ff".
		for (byte b : bytes) builder.append(String.format("%02x", b & 0xff));
		return builder.toString();
	}

	public static byte[] hex2bytes(String hex) {
		final byte[] bytes = new byte[hex.length() / 2];
		// An odd trailing digit is ignored, so "abc" gives one byte from "ab".
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

}

package valvadex.lang;

import java.util.Base64;

/**
 * Decodes the access key issued by the collection service. The text is "&lt;pcode&gt;:&lt;security key&gt;": the
 * pcode as a positive decimal long, then the security key as standard Base64 (RFC 4648) of 16, 24 or 32 bytes (an
 * AES key). Surrounding blanks are ignored. Anything else is refused with an IllegalArgumentException whose message
 * says what is wrong.
 */
public class License {

	public static class Key {
		public long pcode;
		public byte[] security_key;
	}

	public static Key getKey(String accessKey) {
		// Null is treated as empty, so both give "access key is empty".
		String s = accessKey == null ? "" : accessKey.trim();
		if (s.length() == 0)
			throw new IllegalArgumentException("access key is empty");
		// Split at the first colon. A later colon lies in the key part and fails Base64 decoding,
		// since ':' is not in the alphabet.
		int x = s.indexOf(':');
		// x == -1 means no colon, 0 an empty pcode, and the last position an empty key.
		if (x <= 0 || x == s.length() - 1)
			throw new IllegalArgumentException("access key must be <pcode>:<security key>");
		Key key = new Key();
		try {
			// Blanks around the colon are not trimmed. For example, "12 :..." fails here.
			key.pcode = Long.parseLong(s.substring(0, x));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("access key pcode is not a number");
		}
		if (key.pcode <= 0)
			throw new IllegalArgumentException("access key pcode must be positive");
		try {
			// The basic decoder refuses line breaks and the URL-safe '-' and '_'.
			key.security_key = Base64.getDecoder().decode(s.substring(x + 1));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("access key security key is not Base64");
		}
		int n = key.security_key.length;
		// For example, 24 Base64 chars ending "==" decode to 16 bytes, and 44 chars ending "="
		// decode to 32.
		if (n != 16 && n != 24 && n != 32)
			throw new IllegalArgumentException("access key security key must be 16, 24 or 32 bytes, not " + n);
		return key;
	}
}

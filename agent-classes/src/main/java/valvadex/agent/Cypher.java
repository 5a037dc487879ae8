package valvadex.agent;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the collector link. encryptBlock/decrypt are AES/CBC/NoPadding with a zero IV, keyed by the
 * security key (16, 24 or 32 bytes); the data must be a multiple of 16 bytes (DataOutputX.toBytes(pack, n) pads
 * it). hide XORs every byte with one of the 4 bytes of hideKey (big-endian, cycling), so it is its own inverse.
 * dummy passes all data through unchanged.
 */
public class Cypher {
	public static Cypher dummy = new Cypher(null, 0);

	private final SecretKeySpec key;
	private final byte[] hide;

	public Cypher(byte[] key, int hideKey) {
		this.key = key == null ? null : new SecretKeySpec(key, "AES");
		// Big-endian split: hideKey 0x01020304 gives {1,2,3,4}, and byte i is XORed with hide[i &
		// 3].
		this.hide = new byte[] { (byte) (hideKey >>> 24), (byte) (hideKey >>> 16), (byte) (hideKey >>> 8), (byte) hideKey };
	}

	public byte[] hide(byte[] data) {
		// With no key, data comes back as the same array, unmasked, whatever hideKey is.
		if (key == null || data == null)
			return data;
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ hide[i & 3]);
		return out;
	}

	public byte[] encryptBlock(byte[] data) {
		if (key == null)
			return data;
		return run(Cipher.ENCRYPT_MODE, data, 0, data.length);
	}

	public byte[] decrypt(byte[] data, int off, int len) {
		if (key == null)
			return off == 0 && len == data.length ? data : java.util.Arrays.copyOfRange(data, off, off + len);
		return run(Cipher.DECRYPT_MODE, data, off, len);
	}

	private byte[] run(int mode, byte[] data, int off, int len) {
		try {
			// A new Cipher per call, so no cipher state is shared between calls or threads.
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, key, new IvParameterSpec(new byte[16]));
			return c.doFinal(data, off, len);
		} catch (Exception e) {
			throw new IllegalStateException("cypher: " + e, e);
		}
	}
}

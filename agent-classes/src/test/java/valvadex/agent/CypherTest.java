/*
 * Round-trips 32 bytes through a Cypher built from a random 16-byte key. It checks that
 * encryptBlock changes the data but not its length, and that decrypt restores it from a whole
 * array or from an offset slice. It also checks that one flipped key bit gives different output
 * and that hide undoes itself, and that the dummy instance returns its input unchanged. A 15-byte
 * input must be refused.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class CypherTest {

	@Test
	public void encryptDecryptAndHideRoundTrip() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cypher c = new Cypher(key, 0x12345678);
		// 32 bytes, two 16-byte lengths, so the input needs no padding.
		byte[] data = "0123456789abcdef0123456789ABCDEF".getBytes();

		byte[] enc = c.encryptBlock(data);
		assertEquals(data.length, enc.length);
		assertFalse(Arrays.equals(data, enc));
		assertArrayEquals(data, c.decrypt(enc, 0, enc.length));
		byte[] framed = new byte[enc.length + 3];
		System.arraycopy(enc, 0, framed, 3, enc.length);
		// The ciphertext sits after 3 leading bytes; offset 3 with enc.length reads exactly it.
		assertArrayEquals(data, c.decrypt(framed, 3, enc.length));
		byte[] other = key.clone();
		other[0] ^= 1;
		assertFalse(Arrays.equals(enc, new Cypher(other, 0).encryptBlock(data)));

		byte[] hidden = c.hide(data);
		assertFalse(Arrays.equals(data, hidden));
		// Applying hide a second time restores the input.
		assertArrayEquals(data, c.hide(hidden));

		// The very same array comes back, not a copy.
		assertSame(data, Cypher.dummy.encryptBlock(data));
		assertSame(data, Cypher.dummy.hide(data));
		assertArrayEquals(Arrays.copyOfRange(data, 2, 10), Cypher.dummy.decrypt(data, 2, 8));
	}

	@Test(expected = IllegalStateException.class)
	public void unpaddedDataIsRefused() {
		// 15 bytes, one short of the 16 used above.
		new Cypher(new byte[16], 0).encryptBlock(new byte[15]);
	}
}

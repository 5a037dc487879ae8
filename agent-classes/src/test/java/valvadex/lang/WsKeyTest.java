/*
 * Checks that WsKey packs workspace id, product and system id into one long pcode by nesting
 * BitUtil.composite, that it unpacks them again, and that it tells such codes apart from a plain
 * number.
 */
package valvadex.lang;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.util.BitUtil;

public class WsKeyTest {

	@Test
	public void compositionAndWorkspace() {
		long pcode = new WsKey(7, (short) 101, (short) 3).toLongPcode();
		assertEquals(BitUtil.composite(7, BitUtil.composite((short) 101, (short) 3)), pcode);
		WsKey k = WsKey.createFromPcode(pcode);
		assertEquals(7, k.wsid);
		assertEquals(101, k.product);
		assertEquals(3, k.sysid);
		assertTrue(WsKey.isWorkspace(pcode));
		assertTrue(WsKey.toString(pcode).contains("wsid=7"));

		long plain = 12345L;
		assertFalse(WsKey.isWorkspace(plain));
		assertEquals("12345", WsKey.toString(plain));
		// Product 0xF001 is negative as a short. Next to an all-ones sysid, it is expected back
		// unchanged.
		assertEquals((short) 0xF001, WsKey.createFromPcode(new WsKey(1, (short) 0xF001, (short) 0xFFFF).toLongPcode()).product);
	}
}

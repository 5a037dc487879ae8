/*
 * TcpStateCounter.count reads text in the /proc/net/tcp layout, takes the hex value in the st
 * column of each row, and adds one to the TagCountPack field named for that state. States with no
 * rows get no field.
 */
package valvadex.perfx.sys.linux.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import valvadex.lang.pack.TagCountPack;

public class TcpStateCounterTest {
	@Test
	public void countsRowsByHexState() {
		// The rows carry st values 0A, 01, 01, 06 and 0B. The assertions map these to LISTEN 1,
		// ESTABLISHED 2, TIME_WAIT 1 and CLOSING 1.
		String text = "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
				+ "   0: 00000000:1F90 00000000:0000 0A 00000000:00000000 00:00000000 00000000  1000        0 1 1\n"
				+ "   1: 0100007F:1F90 0100007F:C350 01 00000000:00000000 00:00000000 00000000  1000        0 2 1\n"
				+ "   2: 0100007F:1F90 0100007F:C351 01 00000000:00000000 00:00000000 00000000  1000        0 3 1\n"
				+ "   3: 0100007F:C352 0100007F:1F90 06 00000000:00000000 03:00000D2A 00000000     0        0 0 3\n"
				+ "   4: 0100007F:C353 0100007F:1F90 0B 00000000:00000000 00:00000000 00000000     0        0 0 3\n";
		TagCountPack p = new TagCountPack();
		TcpStateCounter.count(text, p);
		assertEquals(2, p.fields.getInt("ESTABLISHED"));
		assertEquals(1, p.fields.getInt("LISTEN"));
		assertEquals(1, p.fields.getInt("TIME_WAIT"));
		assertEquals(1, p.fields.getInt("CLOSING"));
		assertFalse("header row and unseen states give no field", p.fields.containsKey("CLOSE_WAIT"));
		// Four fields in total, so the header row's "st" column adds nothing.
		assertEquals(4, p.fields.size());
	}
}

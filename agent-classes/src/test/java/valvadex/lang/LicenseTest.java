/*
 * Feeds License.getKey null, blank and malformed access key strings, and expects each one to be
 * refused with an IllegalArgumentException whose message starts with "access key".
 */
package valvadex.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void malformedTextIsRefused() {
		String[] bad = { null, "", "   ", "12345", "12345:", ":AAAA", "abc:AAAA", "-5:AAAA", "12345:not base64!", "12345:AAAA" };
		for (String s : bad) {
			try {
				License.getKey(s);
				fail("accepted " + s);
			} catch (IllegalArgumentException e) {
				assertNotNull(e.getMessage());
				assertTrue(e.getMessage().startsWith("access key"));
			}
		}
	}
}

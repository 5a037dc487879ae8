/*
 * Works on a temporary valvadex.conf. ConfigMake.reset rewrites given keys, appends new ones and
 * removes listed ones, and load reads the result back. addProfile appends a value to a comma list
 * only when that value is not already there.
 */
package valvadex.lang.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

public class ConfigMakeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rewritesOneKeyAndKeepsTheOthers() throws Exception {
		File f = tmp.newFile("valvadex.conf");
		FileUtil.save(f, "# comment\na=1\nb = 2\nlong=x,\\\n  y\nc=3\nb=dup\n".getBytes("ISO-8859-1"));

		// b gets "two" and its duplicate line goes away, d is new, and long is removed together
		// with its backslash-continued line. The comment and the other keys keep their order.
		ConfigMake.reset(f, Arrays.asList("b", "d"), Arrays.asList("two", "C:\\dir"), Arrays.asList("long"));
		// The value C:\dir is stored with the colon and the backslash escaped in properties style,
		// and load turns it back into the plain text.
		assertEquals("# comment\na=1\nb=two\nc=3\nd=C\\:\\\\dir\n", FileUtil.load(f, "ISO-8859-1"));
		MapValue m = ConfigMake.load(f);
		assertEquals(4, m.size());
		assertEquals("two", m.getText("b"));
		assertEquals("C:\\dir", m.getText("d"));

		assertTrue(ConfigMake.addProfile(f, "hook_method_patterns", "a.B.m"));
		assertTrue(ConfigMake.addProfile(f, "hook_method_patterns", "a.C.n"));
		assertFalse(ConfigMake.addProfile(f, "hook_method_patterns", "a.B.m"));
		assertEquals("a.B.m,a.C.n", ConfigMake.load(f).getText("hook_method_patterns"));
		assertEquals("1", ConfigMake.load(f).getText("a"));
	}
}

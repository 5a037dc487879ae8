/*
 * ParamText fills named placeholders. The single-string getText puts the same value into every
 * ${...}, while a ParamText with custom delimiters lists its keys and fills them from a map.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParamTextTest {
	@Test
	public void logoLineAndOnamePattern() {
		// Both ${version} and ${v} get the one argument.
		assertEquals("ValvaDex v2.2.37 (2.2.37)", new ParamText("ValvaDex v${version} (${v})").getText("2.2.37"));
		// An unclosed "${" stays as literal text.
		assertEquals("no placeholder ${", new ParamText("no placeholder ${").getText("x"));
		ParamText p = new ParamText("{type}-{ip2}-{ip3}-{pid}", "{", "}");
		// Keys are listed in the order they appear in the pattern.
		assertEquals(Arrays.asList("type", "ip2", "ip3", "pid"), p.getKeyList());
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", "tomcat");
		m.put("ip2", "10");
		m.put("ip3", "3");
		m.put("pid", "77");
		assertEquals("tomcat-10-3-77", p.getText(m));
	}
}

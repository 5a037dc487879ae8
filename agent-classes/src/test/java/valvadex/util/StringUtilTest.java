package valvadex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringUtilTest {
	/** UrlPathTree needs no leading "" for "/u/{id}"; HookingSetUtil needs no blank from "a,,b,". */
	@Test
	public void splitDropsEmptyFields() {
		assertArrayEquals(new String[] { "u", "{id}" }, StringUtil.split("/u/{id}/", '/'));
		// Only empty fields are dropped. The blank " " is kept.
		assertArrayEquals(new String[] { "a", "b", " " }, StringUtil.split(",a,,b, ,", ','));
		assertArrayEquals(new String[0], StringUtil.split(null, ','));
		// A string separator splits on the whole substring.
		assertArrayEquals(new String[] { "x", "uid/v" }, StringUtil.split("x/kubelet/pods/uid/v", "/kubelet/pods/"));
	}
}

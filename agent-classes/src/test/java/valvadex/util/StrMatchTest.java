/*
 * StrMatch matches text against a pattern with "*" at the start, at the end, at both, or in the
 * middle. A pattern without "*" needs an exact match, and null text does not match.
 */
package valvadex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrMatchTest {
	@Test
	public void wildcards() {
		StrMatch prefix = new StrMatch("com/foo/*");
		assertTrue(prefix.include("com/foo/Bar"));
		// The prefix includes the trailing "/", so "com/foobar/" does not match.
		assertFalse(prefix.include("com/foobar/Bar"));
		assertTrue(new StrMatch("*Impl").include("a/b/ServiceImpl"));
		assertFalse(new StrMatch("*Impl").include("a/b/ImplService"));
		assertTrue(new StrMatch("*pool*").include("http-pool-3"));
		assertTrue(new StrMatch("a*b").include("ab"));
		// The prefix "ab" and suffix "ba" cannot share the middle "b", since "aba" is shorter than
		// the four characters they need.
		assertFalse(new StrMatch("ab*ba").include("aba"));
		// A lone "*" matches the empty string.
		assertTrue(new StrMatch("*").include(""));
		assertTrue(new StrMatch("com/foo/Bar").include("com/foo/Bar"));
		assertFalse(new StrMatch("com/foo/Bar").include("com/foo/Bar2"));
		assertFalse(prefix.include(null));
	}
}

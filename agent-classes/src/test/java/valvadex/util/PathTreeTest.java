/*
 * PathTree stores values by path segment, where a "*" segment matches any one segment and an exact
 * child wins over the wildcard. find splits its text on "/" and returns null when no node with a
 * value matches.
 */
package valvadex.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PathTreeTest {
	@Test
	public void wildcardSegmentsAndExactFirst() {
		PathTree<String> t = new PathTree<String>();
		// new String gives distinct objects, so assertSame proves which stored value was returned.
		String wild = new String("/u/{id}"), exact = new String("/u/me");
		t.insert(new String[] { "u", "*" }, wild);
		t.insert(new String[] { "u", "me" }, exact);
		t.insert(new String[] { "u", "me", "x" }, "/u/me/x");
		assertSame(wild, t.find("/u/42"));
		assertSame(exact, t.find("/u/me"));
		// "me2" is not an exact child, so it falls back to the wildcard.
		assertSame(wild, t.find("/u/me2"));
		// The wildcard node has no children, so a third segment finds nothing. "/u" reaches only
		// an inner node that holds no value.
		assertNull(t.find("/u/42/x"));
		assertNull(t.find("/v/42"));
		assertNull(t.find("/u"));
	}
}

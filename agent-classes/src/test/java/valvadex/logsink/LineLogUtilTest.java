/*
 * checkLogContent stores a line's content and cuts it to logsink_limit_content_length while
 * limiting is enabled. A cut stamps LineLogUtil.last_log, and the silent time keeps a second cut
 * soon after from stamping it again. The ConfLogSink fields are static and shared, so @After puts
 * them back to their defaults.
 */
package valvadex.logsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.conf.ConfLogSink;

public class LineLogUtilTest {
	@After
	public void restore() {
		ConfLogSink.logsink_limit_content_enabled = true;
		ConfLogSink.logsink_limit_content_length = 10000;
	}

	@Test
	public void contentIsCutToTheLimitOnlyWhileEnabledAndNullRejects() {
		ConfLogSink.logsink_limit_content_length = 5;
		LineLog l = new LineLog();
		// Nine characters with a limit of 5 leave "12345".
		LineLogUtil.checkLogContent(l, "123456789");
		assertEquals("12345", l.content);
		long logged = LineLogUtil.last_log;
		assertTrue(logged > 0);
		LineLogUtil.checkLogContent(l, "abcdefgh");
		assertEquals("abcde", l.content);
		assertEquals("silent time holds the second log line back", logged, LineLogUtil.last_log);
		// Content exactly at the limit is kept whole.
		LineLogUtil.checkLogContent(l, "12345");
		assertEquals("12345", l.content);

		ConfLogSink.logsink_limit_content_enabled = false;
		LineLogUtil.checkLogContent(l, "123456789");
		assertEquals("123456789", l.content);
		// null content is stored as null, with no cut.
		LineLogUtil.checkLogContent(l, null);
		assertNull(l.content);
	}
}

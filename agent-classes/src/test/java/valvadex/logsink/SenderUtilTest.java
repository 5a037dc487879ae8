/*
 * Uses a LocalCollector server socket as the receiving end and sets the logsink options as system
 * properties. It then sends one log line twice through SenderUtil. The first goes on the zipped
 * route, where the collector receives a LogSinkZipPack holding one record. The second goes plain
 * after logsink_zip_enabled is turned off. Both packs must carry the configured tags merged with
 * the line's own tags and the PII-masked content.
 */
package valvadex.logsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.net.LocalCollector;
import valvadex.agent.pii.PiiMask;
import valvadex.io.DataInputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.LogSinkZipPack;
import valvadex.net.NetFlag;

/** A local server socket plays the collector; packs go the real way through the sender threads. */
public class SenderUtilTest {
	@Test
	public void tagsAndMaskAreAppliedOnBothRoutes() throws Exception {
		LocalCollector collector = new LocalCollector();
		System.setProperty("logsink_enabled", "true");
		System.setProperty("logsink_tags", "{\"env\":\"test\",\"level\":\"X\"}");
		System.setProperty("logsink_max_wait_time", "200");
		System.setProperty("logsink_zip_min_size", "1000000");
		System.setProperty("pii_mask_logsink_enabled", "true");
		System.setProperty("pii_mask_logsink_items", "card");
		System.setProperty("pii_mask_logsink_card_category", "AppLog");
		System.setProperty("pii_mask_logsink_card_pattern", "\\d{4}-\\d{4}");
		// The properties are set before Configure.getInstance() and PiiMask.update() are called,
		// and the collector starts only after both.
		Configure.getInstance();
		PiiMask.update();
		collector.startAgent();

		assertTrue(ConfLogSink.logsink_zip_enabled);
		SenderUtil.send(line());
		LogSinkZipPack z = (LogSinkZipPack) collector.read(NetFlag.NORMAL);
		assertEquals(1, z.recordCount);
		// The zip pack's records bytes decode with readPack into the LogSinkPack that was sent.
		check((LogSinkPack) new DataInputX(z.records).readPack());

		ConfLogSink.logsink_zip_enabled = false;
		SenderUtil.send(line());
		check((LogSinkPack) collector.read(NetFlag.NORMAL));
		collector.server.close();
	}

	private static LineLog line() {
		LineLog l = new LineLog();
		l.category = "AppLog";
		// The line's own "level" tag must win over the configured "X", while "env" comes only from
		// logsink_tags.
		l.tags.put("level", "INFO");
		l.content = "card 1234-5678 paid";
		return l;
	}

	private static void check(LogSinkPack p) {
		assertEquals("AppLog", p.category);
		assertEquals("test", p.tags.getText("env"));
		assertEquals("INFO", p.tags.getText("level"));
		// The pattern \d{4}-\d{4} matches "1234-5678", which is replaced by "***".
		assertEquals("card *** paid", p.content);
		assertTrue(p.time > 0);
	}
}

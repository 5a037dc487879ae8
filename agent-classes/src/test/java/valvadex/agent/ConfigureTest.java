/*
 * Points Configure at a temporary home through a system property, then drives it by rewriting
 * valvadex.conf and calling reload. The cases check that a system property overrides the file and
 * that an unparseable number falls back to its default. They also check that a file edit is picked
 * up in the background and runs registered ConfObservers, and how set, hash-set and pattern
 * settings are parsed. One shared conf serves the reload cases, so each case writes the whole file
 * it needs.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StrMatch;

public class ConfigureTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File home;
	static Configure conf;

	@BeforeClass
	public static void setUp() throws Exception {
		home = tmp.getRoot();
		System.setProperty("valvadex.home", home.getPath());
		// Set before construction so the value is already visible when the first Configure is
		// built.
		System.setProperty("text_queue_size", "1234");
		conf = new Configure(true);
	}

	@AfterClass
	public static void tearDown() {
		// Cleared so the override does not leak into other test classes.
		System.clearProperty("text_queue_size");
	}

	static void write(String text) throws Exception {
		Files.write(new File(home, "valvadex.conf").toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void systemPropertyWinsAndBadNumberFallsBack() throws Exception {
		// The file's 99 loses to the system property's 1234; "12x" is not a number, so the default
		// 5000 applies; 128 is taken as written.
		write("text_queue_size=99\nnet_send_queue1_size=12x\ncypher_level=128\n");
		conf.reload();
		assertEquals(1234, conf.text_queue_size);
		assertEquals(5000, conf.net_send_queue1_size);
		assertEquals(128, conf.cypher_level);
		// The stored text "12x" does not parse, so the supplied default 7 comes back.
		assertEquals(7, conf.getInt("net_send_queue1_size", 7));
		assertEquals(2000, conf.getInt("cypher_level", 0, 2000));
	}

	@Test
	public void fileEditIsReloadedAndObserversRun() throws Exception {
		final AtomicInteger seen = new AtomicInteger();
		ConfObserver.add("ConfigureTest", new Runnable() {
			public void run() {
				seen.set(conf.cypher_level);
			}
		});
		File f = conf.getPropertyFile();
		long before = f.lastModified();
		write("cypher_level=256\n");
		// Moving the timestamp 5 s ahead makes the edit visible even if the write lands within the
		// old timestamp's granularity.
		f.setLastModified(before + 5000);
		// Polls up to 300 × 100 ms = 30 s, well over the watcher's period.
		for (int i = 0; i < 300 && seen.get() != 256; i++) // the watcher looks every 3 s
			Thread.sleep(100);
		assertEquals(256, conf.cypher_level);
		assertEquals(256, seen.get());
	}

	@Test
	public void setParsers() {
		Configure c = new Configure(false);
		// Values go straight into the property table, so no file or reload is involved.
		c.property.setProperty("s", " a, b ,,c ");
		c.property.setProperty("n", "200, x, 404");
		// Fields are trimmed and the empty one dropped: " a, b ,,c " gives [a, b, c].
		assertEquals("[a, b, c]", java.util.Arrays.toString(c.getStringSet("s", null, ",").getArray()));
		assertEquals(0, c.getStringSet("none", null, ",").size());
		IntSet ints = c.getIntSet("n", "", ",");
		assertTrue(ints.contains(200) && ints.contains(404));
		// "x" is not a number and is skipped, leaving 200 and 404.
		assertEquals(2, ints.size());
		IntSet hashes = c.getStringHashSet("s", "", ",");
		assertTrue(hashes.contains(HashUtil.hash("b")));
		// Hashes are taken after trimming, so " b " is not present.
		assertFalse(hashes.contains(HashUtil.hash(" b ")));
		// Key "p" is unset, so the default text is parsed; " *Impl" is trimmed to a suffix
		// pattern.
		StrMatch[] m = c.getStrMatchArray("p", "/api/*, *Impl", ",");
		assertEquals(2, m.length);
		assertTrue(m[0].include("/api/x") && m[1].include("FooImpl"));
	}

	@Test
	public void exceptionAndStatusSets() throws Exception {
		write("biz_exceptions=a.BizEx\n" + "biz_exceptions_status=a.BizEx:409,a.BizEx:410,bad\n"
				+ "ignore_exception_tx_pattern=a.IoEx:/health*\n" + "status_ignore=404\n"
				+ "status_ignore_set=500:/a,500:/b,x:/c\n" + "httpc_status_url_alert_ignore_set=503:http://h:80/x\n");
		conf.reload();
		// These sets are keyed by String.hashCode, not HashUtil.hash.
		int biz = "a.BizEx".hashCode();
		assertTrue(conf._enable_biz_exceptions && conf.biz_exceptions.contains(biz));
		assertTrue(conf._enable_biz_exceptions_status && conf.biz_exceptions_status.get(biz).contains(410));
		// "bad" has no status part and is dropped, leaving 409 and 410.
		assertEquals(2, conf.biz_exceptions_status.get(biz).size());
		// No ignore_exceptions key was written, so that flag stays off.
		assertFalse(conf._enable_ignore_exceptions);
		List<StrMatch> p = conf.ignore_exception_tx_pattern.get("a.IoEx".hashCode());
		assertTrue(conf._enable_ignore_exception_tx && p.get(0).include("/health/check"));
		assertTrue(conf.status_ignore.contains(404));
		assertTrue(conf.status_ignore_set.get(500).contains(HashUtil.hash("/b")));
		// "x:/c" has a non-numeric status and is dropped; both 500 entries share one set.
		assertEquals(1, conf.status_ignore_set.size());
		assertNull(conf.status_alert_ignore_set.get(500));
		assertTrue(conf._has_httpc_status_url_alert_ignore_set
				&& conf.httpc_status_url_alert_ignore_set.get(503).contains(HashUtil.hash("http://h:80/x")));
		conf.ignoreExTxMap.put(1L, 1);
		conf.reload();
		// The entry put just before is gone after reload, so the map reads 0.
		assertEquals(0, conf.ignoreExTxMap.get(1L));
	}
}

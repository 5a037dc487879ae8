/*
 * Records requests by hash in a bounded, insertion-ordered table and writes the table to a file
 * under the valvadex.home system property, so that load can restore it after a restart. add
 * appends entries, and save serializes the whole table at most once an hour and only when its size
 * has changed. load reads the same format back once, and getList exports the table as parallel
 * columns. A configuration observer registered by the constructor keeps the table's cap in step
 * with ConfThrottle and empties the table when detection is turned off.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThrottle;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Keeps the most recent blocking-detect entries keyed by hash, capped at
 * ConfThrottle.blocking_detect_count, and persists them to a file under valvadex.home.
 */
public class BlockingDetect {

	private static BlockingDetect instance = new BlockingDetect();

	public final static BlockingDetect getInstance() {
		return instance;
	}

	public BlockingDetect() {
		// Runs on configuration changes; when detection is disabled the table is cleared, so the
		// next save finds it empty and writes nothing.
		ConfObserver.add("BlockingDetect", new Runnable() {
			public void run() {
				table.setMax(ConfThrottle.blocking_detect_count);
				if (ConfThrottle.blocking_detect_enabled == false) {
					table.clear();
				}
			}
		});
	}

	public static class ITEM {
		public String url;
		public long endtime;
		public int elapsed;

		public ITEM(String url, long endtime, int elapsed) {
			this.url = url;
			this.endtime = endtime;
			this.elapsed = elapsed;
		}
	}

	private Configure conf = Configure.getInstance();
	public IntKeyLinkedMap<ITEM> table = new IntKeyLinkedMap<ITEM>()
			.setMax(ConfThrottle.blocking_detect_count);

	/**
	 * New entries go in at the tail, while save trims from the head with removeFirst.
	 */
	public void add(int hash, String url, long endtime, int elapsed) {
		table.putLast(hash, new ITEM(url, endtime, elapsed));
	}

	long last_save_time = System.currentTimeMillis();
	int entry_size = 0;

	public void save() {
		if (ConfThrottle.blocking_detect_enabled == false) {
			return;
		}
		long now = System.currentTimeMillis();
		// save at most once an hour
		if (now < last_save_time + 3600000L) {
			return;
		}
		// The timestamp moves forward before the size checks, so an empty or unchanged table still
		// uses up the hour.
		last_save_time = now;
		try {
			String root = System.getProperty("valvadex.home", ".");
			File f = new File(root, ConfThrottle.blocking_detect_file);
			if (table.size() == 0)
				return;
			// entry_size holds the table size after the last write, and an equal size is treated
			// as nothing new to save.
			if (entry_size == table.size()) {
				return;
			}
			DataOutputX dout = new DataOutputX();
			Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
			while (en.hasMoreElements()) {
				IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
				ITEM m = ent.getValue();
				// Each record is a true flag, then hash, url, endtime and elapsed; one false flag
				// after the last record ends the stream, and load reads the fields in exactly this
				// order.
				dout.writeBoolean(true).writeInt(ent.getKey()).writeText(m.url)
						.writeLong(m.endtime).writeInt(m.elapsed);
			}
			dout.writeBoolean(false);
			FileUtil.save(f, dout.toByteArray());
			// Example: with a cap of 100 and a full table, the oldest entry is dropped to leave
			// 99, so a later add that refills it to 100 differs from entry_size and lets the next
			// hourly save run.
			if (table.size() >= ConfThrottle.blocking_detect_count) {
				table.removeFirst();
			}
			entry_size = table.size();
		} catch (Exception e) {
			Logger.println("BlockingDetect", 10, e);
		}
	}

	private boolean loaded = false;

	public void load() {
		if (loaded) {
			return;
		}
		// The flag is set before reading, so a failing or partial read is not retried on later
		// calls.
		loaded = true;
		try {
			String root = System.getProperty("valvadex.home", ".");
			File f = new File(root, ConfThrottle.blocking_detect_file);
			if (f.exists() == false || f.length() == 0) {
				return;
			}
			byte[] b = FileUtil.readAll(f);
			if (b == null) {
				return;
			}
			DataInputX din = new DataInputX(b);
			// Reads records until the false terminator written by save; a truncated file ends in
			// an exception that is logged, and whatever was read before it is kept.
			while (din.readBoolean()) {
				int hash = din.readInt();
				String url = din.readText();
				long endtime = din.readLong();
				int elapsed = din.readInt();
				table.put(hash, new ITEM(url, endtime, elapsed));
			}
		} catch (Exception e) {
			Logger.println("BlockingDetect", 10, e);
		}
	}

	public MapValue getList(String filter) {
		MapValue mv = new MapValue();
		ListValue hashLv = mv.newList("hash");
		ListValue urlLv = mv.newList("url");
		ListValue startTimeLv = mv.newList("stime");
		ListValue elapsedLv = mv.newList("elapsed");

		// A null or empty filter lists every entry; otherwise only entries whose url contains the
		// filter as a substring are listed.
		boolean hasFilter = StringUtil.isNotEmpty(filter);

		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
			ITEM m = ent.getValue();
			if (hasFilter && m.url.indexOf(filter) < 0) {
				continue;
			}

			hashLv.add(ent.getKey());
			urlLv.add(m.url);
			// The stime column is filled from each entry's endtime.
			startTimeLv.add(m.endtime);
			elapsedLv.add(m.elapsed);
		}
		return mv;
	}

}

/*
 * Reports read bytes, write bytes and busy percent for each listed disk on Linux, using the
 * cumulative counters in /proc/diskstats. process reads the counters, stores them in the static
 * last map for the next call and returns their differences from the previous call. send turns
 * those differences into one pack of parallel per-disk lists and uses the static last_time to get
 * the elapsed milliseconds. Neither static is guarded by a lock. The first call only records a
 * baseline and sends nothing.
 */
package valvadex.perfx.sys.linux;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class LinuxDiskIO {
	/**
	 * Holds either the raw cumulative counters of one disk or the difference between two readings.
	 */
	static class DiskStats {
		long ioTime;
		long sectorsRead;
		long sectorsWritten;
	}

	static long last_time = 0;
	static StringKeyLinkedMap<DiskStats> last = new StringKeyLinkedMap<DiskStats>();

	static StringKeyLinkedMap<DiskStats> process(StringLinkedSet disks) {
		StringKeyLinkedMap<DiskStats> result = new StringKeyLinkedMap<DiskStats>();

		StringKeyLinkedMap<DiskStats> curSet = new StringKeyLinkedMap<DiskStats>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/diskstats"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = StringUtil.tokenizer(line, " \t");
				// In the /proc/diskstats layout, token 2 is the device name, 5 is sectors read, 9
				// is sectors written and 12 is milliseconds spent doing I/O. Lines too short to
				// hold token 12 are skipped.
				if (fields == null || fields.length < 13)
					continue;

				String diskName = fields[2];
				if (disks.contains(diskName) == false)
					continue;

				DiskStats curDs = new DiskStats();

				curDs.ioTime = CastUtil.clong(fields[12]);
				curDs.sectorsRead = CastUtil.clong(fields[5]);
				curDs.sectorsWritten = CastUtil.clong(fields[9]);

				curSet.put(diskName, curDs);
				
				DiskStats lastDs = last.get(diskName);

				// A disk enters the result only if it was also seen on the previous call, so the
				// first call returns an empty map.
				if (lastDs != null) {
					DiskStats delta = new DiskStats();
					delta.ioTime = curDs.ioTime - lastDs.ioTime;
					delta.sectorsRead = curDs.sectorsRead - lastDs.sectorsRead;
					delta.sectorsWritten = curDs.sectorsWritten - lastDs.sectorsWritten;

					result.put(diskName, delta);
				}

			}
			// Replacing the map rather than merging drops disks that have disappeared. If reading
			// throws before this line, the old baseline is kept.
			last = curSet;

		} catch (Exception e) {
			Logger.println(e.toString());
		} finally {
			FileUtil.close(reader);
		}
		return result;
	}

	/**
	 * Busy percent: io milliseconds divided by elapsed milliseconds, times 100. Example: 500 ms of
	 * io over 1000 ms gives 500 * 100 / 1000, stored as 50.
	 */
	private static float calc(long dur, long value) {
		return (float)((double)value * 100L / dur);
	}

	public static void send(StringLinkedSet disks) {
		long now = DateUtil.nanoToMillis();
		StringKeyLinkedMap<DiskStats> result = process(disks);
		if (result.size() > 0) {
			TagCountPack p = new TagCountPack();
			p.time = (DateUtil.currentTime() / 1000) * 1000;
			p.category = "linux_disk_io";
			PerfXSystem.setTagAgentInfo(p);

			p.tags.put("!rectype", 2);
			ListValue idLv = p.fields.internList("@id");
			ListValue diskLv = p.fields.internList("disk");
			ListValue readLv = p.fields.internList("read");
			ListValue writeLv = p.fields.internList("write");
			ListValue busyLv = p.fields.internList("busy");

			Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<DiskStats>> en = result.entries();
			while (en.hasMoreElements()) {
				StringKeyLinkedMap.StringKeyLinkedEntry<DiskStats> ent = en.nextElement();
				idLv.add(HashUtil.hash(ent.getKey()));
				diskLv.add(ent.getKey());
				DiskStats ds = ent.getValue();
				// Sectors are counted as 512 bytes, so a delta of 200 sectors read is reported as
				// 102400.
				readLv.add(ds.sectorsRead * 512L);
				writeLv.add(ds.sectorsWritten * 512L);
				// Elapsed time runs from the previous send call, including calls that sent
				// nothing.
				busyLv.add(calc(now - last_time, ds.ioTime));
			}
			DataPackSender.send(p, false);
		}
		// This is updated even when nothing was sent, so the first call sets the time baseline
		// together with the disk baseline.
		last_time = now;
	}

}

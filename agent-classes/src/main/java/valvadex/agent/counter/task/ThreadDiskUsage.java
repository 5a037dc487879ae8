/*
 * Runs a daemon thread that periodically sends disk usage packs. Each loop re-reads the config,
 * then scans all default file stores (filtered on Linux) or only the configured id-to-path
 * entries, and sends one disk_usage pack per store with total, used, available bytes and a
 * percentage. The thread starts through getInstance, so only one exists; a failure on one store is
 * logged and the rest still run.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class ThreadDiskUsage extends Thread {
	private static ThreadDiskUsage instance;

	/**
	 * Synchronized lazy start, so concurrent callers get the same single daemon thread.
	 */
	public static final synchronized ThreadDiskUsage getInstance() {
		if (instance == null) {
			instance = new ThreadDiskUsage();
			instance.setName("ValvaDexDiskUsage");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public static void startThread() {
		if (ConfDiskUsage.diskusage_enabled) {
			getInstance();
		}
	}

	/**
	 * The loop checks this between cycles; setting it false ends the thread after the current
	 * sleep.
	 */
	public boolean brun = true;

	/**
	 * The whole cycle sits inside a catch-all so one failure cannot end the thread, and it sleeps
	 * even while disabled so a later config change takes effect.
	 */
	public void run() {
		while (brun) {
			try {
				if (ConfDiskUsage.diskusage_enabled) {
					process();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			ThreadUtil.sleep(ConfDiskUsage.diskusage_interval);
		}
	}

	protected void process() {
		if (ConfDiskUsage.diskusage_default_enabled) {
			if (SystemUtil.IS_WINDOWS) {
				readDefaultWindow();
			} else {
				readDefaultLinux();
			}
		} else {
			readConfigured();
		}
	}

	/**
	 * Only /dev/ devices are kept and loop devices are skipped; "/dev/sda1" gives id "sda1".
	 */
	protected void readDefaultLinux() {
		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			if (store.name().startsWith("/dev/") == false) {
				continue;
			}
			if (store.name().startsWith("/dev/loop")) {
				continue;
			}
			String id = store.name().substring("/dev/".length());
			String path = getPath(store);
			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}
	}

	protected void readDefaultWindow() {
		FileSystem fs = FileSystems.getDefault();
		for (FileStore store : fs.getFileStores()) {
			String id = store.name();
			String path = getPath(store);
			try {
				exec(id, path, store);
			} catch (Throwable t) {
				Logger.println("disk_usage", id + " " + t);
			}
		}

	}

	/**
	 * Used is total minus unallocated, while avail is the usable space, so used plus avail can be
	 * less than total; a store whose total is not positive is skipped.
	 */
	protected void exec(String id, String path, FileStore store) throws IOException {
		long total = store.getTotalSpace();
		if (total <= 0)
			return;
		long used = store.getTotalSpace() - store.getUnallocatedSpace();
		long avail = store.getUsableSpace();

		TagCountPack tag = new TagCountPack();
		// Truncates to the whole second, e.g. 1234567 ms becomes 1234000.
		tag.time = DateUtil.now() / 1000 * 1000;
		tag.category = "disk_usage";
		tag.putTag("id", id);
		tag.putTag("path", path);
		tag.putTag("type", store.type());
		tag.put("total", total);
		tag.put("used", used);
		tag.put("avail", avail);
		// Example: total 100 GB with 40 GB unallocated gives used 60 GB and useRate 60.0.
		tag.put("useRate", used * 100.d / total);

		DataPackSender.send(tag);
		if (ConfDiskUsage.diskusage_debug_enabled) {
			Logger.yellow(tag.toString());
		}
	}

	/**
	 * Cached reflective field, shared by all callers after the first successful lookup.
	 */
	static Field field = null;

	// reads the mount path from the JDK's internal FileStore field, falling back to the store name
	private static String getPath(FileStore st) {

		try {
			if (field == null) {
				if (SystemUtil.IS_WINDOWS) {
					field = Class.forName("sun.nio.fs.WindowsFileStore").getDeclaredField("root");
				} else {
					field = Class.forName("sun.nio.fs.UnixFileStore").getDeclaredField("file");
				}
				field.setAccessible(true);
			}
			// Any failure, including a missing class or field, returns the store name instead.
			return field.get(st).toString();
		} catch (Exception e) {
			return st.name();
		}
	}

	/**
	 * Reports only the configured id-to-path entries; each entry has its own catch, so one bad
	 * path does not stop the others.
	 */
	protected void readConfigured() {
		try {
			StringKeyLinkedMap<String> dirs = ConfDiskUsage.diskusage_path;
			StringEnumer en = dirs.keys();
			while (en.hasMoreElements()) {
				String id = en.nextString();
				String path = dirs.get(id);
				try {
					FileStore store = Files.getFileStore(Paths.get(path));
					long total = store.getTotalSpace();
					// Unlike exec, only a zero total is skipped here.
					if (total == 0)
						continue;
					long used = store.getTotalSpace() - store.getUnallocatedSpace();
					long avail = store.getUsableSpace();

					TagCountPack tag = new TagCountPack();
					tag.time = DateUtil.now() / 1000 * 1000;
					tag.category = "disk_usage";
					tag.putTag("id", id);
					tag.putTag("path", path);
					tag.putTag("type", store.type());
					tag.put("total", total);
					tag.put("used", used);
					tag.put("avail", avail);
					tag.put("useRate", used * 100.d / total);

					DataPackSender.send(tag);
					if (ConfDiskUsage.diskusage_debug_enabled) {
						Logger.yellow(tag.toString());
					}
				} catch (Throwable t) {
					Logger.println("disk_usage", id + " " + t);
				}
			}
		} catch (Throwable tt) {
			Logger.println("disk_usage", tt.toString());
		}
	}
}

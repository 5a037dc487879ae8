/*
 * Collects named long, float and other values into one Record per category, and runs a single
 * daemon thread that every 2 s invokes each registered Process, which may turn a category's Record
 * into a TagCountPack and send it. Writers and the loop share statTable; registering a category
 * puts its Process in procTable, replacing any earlier one for that category.
 */
package valvadex.agent.api.stat;

import java.util.Enumeration;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class CustomCounter extends Thread {
	private static CustomCounter instance;

	/**
	 * Creates and starts the thread on first call; synchronized so only one instance is started.
	 */
	public static synchronized CustomCounter getInstance() {
		if (instance == null) {
			instance = new CustomCounter();
			instance.setDaemon(true);
			instance.setName("CustomCounter");
			instance.start();
		}
		return instance;
	}

	private StringKeyLinkedMap<Record> statTable = new StringKeyLinkedMap<Record>() {
		protected Record create(String key) {
			return new Record();
		}
	}.setMax(100);

	private StringKeyLinkedMap<Process> procTable = new StringKeyLinkedMap<Process>().setMax(500);

	public void add(String category, String name, long value) {
		Record stat = statTable.intern(category);
		stat.longFields.add(name, value);
	}

	public void add(String category, String name, float value) {
		Record stat = statTable.intern(category);
		stat.floatFields.add(name, value);
	}

	public void put(String category, String name, long value) {
		Record stat = statTable.intern(category);
		stat.longFields.put(name, value);
	}

	public void put(String category, String name, float value) {
		Record stat = statTable.intern(category);
		stat.floatFields.put(name, value);
	}

	public void put(String category, String name, Value value) {
		Record stat = statTable.intern(category);
		stat.otherFields.put(name, value);
	}

	/**
	 * Removes the whole Record, so later writes for the category start from an empty one.
	 */
	public Record getAndClear(String category) {
		return statTable.remove(category);
	}
	public Record get(String category) {
		return statTable.get(category);
	}

	/**
	 * Routes each pair by isFloat to the float or long map of the category's Record.
	 */
	public void add(String category, KeyValue... fields) {
		Record stat = statTable.intern(category);
		for (KeyValue f : fields) {
			if (f.isFloat)
				stat.floatFields.add(f.key, f.value.floatValue());
			else
				stat.longFields.add(f.key, f.value.longValue());
		}
	}

	public void put(String category, KeyValue... fields) {
		Record stat = statTable.intern(category);
		for (KeyValue f : fields) {
			if (f.isFloat)
				stat.floatFields.put(f.key, f.value.floatValue());
			else
				stat.longFields.put(f.key, f.value.longValue());
		}
	}


	public void registProcess(final String category, final int interval, final MapValue tags, final boolean isAccumlative) {
		Process p = new Process() {
			protected TagCountPack run(final String category) {
				if (!isTimeDuration(interval))
					return null;
				// Set before checking the Record, so an empty interval still restarts the wait.
				this.lastProcessTime =  System.currentTimeMillis();

				// Accumulative mode reads the Record and leaves values in place; otherwise it is
				// removed, so each pack holds only values since the last one.
				Record stat = isAccumlative ? get(category) : getAndClear(category);
				if (stat != null && !stat.isEmpty()) {
					TagCountPack p = new TagCountPack();
					if(tags != null) {
						p.tags.putAll(tags);
					}
					stat.setTo(p.fields);
					return p;
				} else {
					return null;
				}
			}
		};
		p.category = category;
		procTable.put(category, p);
	}
	public void registProcess(final String category, final Process p) {
		p.category = category;
		procTable.put(category, p);
	}

	public void run() {
		for (;;) {
			// A Throwable from any Process is swallowed; it ends that tick's pass but not the
			// loop.
			try {
				// With interval 60000 and lastProcessTime starting at 0, a pack comes on the first
				// tick, then on the first tick at least 60 s later.
				ThreadUtil.sleep(2000);
				if (procTable.size() == 0)
					continue;
				Enumeration<Process> en = procTable.values();
				while (en.hasMoreElements()) {
					Process p = en.nextElement();
					p.process();
				}
			} catch (Throwable e) {

			}
		}

	}
}

/*
 * Reads each garbage collector's collection count and total collection time from the JVM and sends
 * them as tag-count packs. The v2 setting sends all collectors in one table pack built from
 * parallel lists, while the v1 setting sends one pack per collector; both can run in the same
 * call. Nothing is sent on IBM JVMs or Windows.
 */
package valvadex.perfx.java;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class PerfXGCAction extends IAction {
	Configure conf = Configure.getInstance();

	@Override
	public void process() {
		try {
			if (SystemUtil.IS_JAVA_IBM||SystemUtil.IS_WINDOWS)
				return;

			if (conf.tagcount_subset_v2_enabled) {
				javax_memory_gc();
			}
			if (conf.tagcount_subset_v1_enabled) {
				orgin();
			}
		} catch (Throwable e) {
			// Failures are logged rather than thrown, so one bad cycle does not stop the calling
			// loop.
			Logger.println(e.toString());
		}
	}

	private void javax_memory_gc() {
		TagCountPack p = new TagCountPack();
		// Truncates the time to whole seconds, so 1234567 ms becomes 1234000.
		p.time = DateUtil.currentTime() / 1000L * 1000L;
		p.category = "javax_memory_gc";

		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("host_ip", PerfXJava.getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
		// 레코드 타입 Table
		p.tags.put("!rectype", 2);

		// Each collector adds one entry to every list in the same pass, so index i in all four
		// lists is collector i's row; @id holds a hash of its name.
		ListValue idLv = p.fields.internList("@id");
		ListValue nameLv = p.fields.internList("name");
		ListValue countLv = p.fields.internList("CollectionCount");
		ListValue timeLv = p.fields.internList("CollectionTime");

		List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			String name = mb.getName();
			idLv.add(HashUtil.hash(name));
			nameLv.add(name);
			countLv.add(mb.getCollectionCount());
			timeLv.add(mb.getCollectionTime());
		}
		DataPackSender.send(p, false);

	}

	private void orgin() {
		List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_gc";
			p.putTag("name", mb.getName());
			p.putTag("oname", SecurityMaster.getInstance().ONAME);
			p.putTag("host_ip", PerfXJava.getInstance().host);
			p.putTag("pid", SysJMX.getProcessPID());

			p.put("CollectionCount", new DecimalValue(mb.getCollectionCount()));
			p.put("CollectionTime", new DecimalValue(mb.getCollectionTime()));
			DataPackSender.send(p, false);
		}

	}
}

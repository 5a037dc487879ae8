/*
 * Samples JVM heap, non-heap and per-pool memory usage and sends it as tag-count packs. The v2
 * setting sends one table pack for all memory pools plus one sampling pack for heap and non-heap.
 * The v1 setting sends one pack per pool plus one heap and non-heap pack, and both settings can
 * run in one call. Every pack gets agent tags from PerfXJava.setTagAgentInfo, which also starts
 * the PerfXJava thread if it is not yet running. Nothing is sent on IBM JVMs or Windows.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.SystemUtil;

public class PerfXMemAction extends IAction {

	@Override
	public void process() {
		try {
			if (SystemUtil.IS_JAVA_IBM||SystemUtil.IS_WINDOWS) {
				return ;
			}
			if (conf.tagcount_subset_v2_enabled) {
				javaxMemoryPool();
				javax_memory();
			}
			if (conf.tagcount_subset_v1_enabled) {
				memPool();
				memory();
			}
		} catch (Throwable e) {
			// Any throwable ends this cycle, and packs already sent stay sent; if javaxMemoryPool
			// fails, for example, javax_memory and the v1 packs are skipped.
			Logger.println(e.toString());
		}
	}

	Configure conf = Configure.getInstance();

	private void memory() {

		MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
		TagCountPack p = new TagCountPack();

		// Time is cut to whole seconds, so 1234567 ms becomes 1234000.
		p.time = DateUtil.currentTime() / 1000L * 1000L;
		p.category = "java_memory";
		PerfXJava.setTagAgentInfo(p);

		p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());
		MemoryUsage usage = mbs.getHeapMemoryUsage();

		// MemoryUsage reports max as -1 when it is undefined, so heap_max and nonheap_max can be
		// -1.
		p.put("heap_committed", new DecimalValue(usage.getCommitted()));
		p.put("heap_init", new DecimalValue(usage.getInit()));
		p.put("heap_max", new DecimalValue(usage.getMax()));
		p.put("heap_used", new DecimalValue(usage.getUsed()));

		usage = mbs.getNonHeapMemoryUsage();
		p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
		p.put("nonheap_init", new DecimalValue(usage.getInit()));
		p.put("nonheap_max", new DecimalValue(usage.getMax()));
		p.put("nonheap_used", new DecimalValue(usage.getUsed()));

		// Sent with the single-argument send, unlike the pool packs, which pass false.
		DataPackSender.send(p);
	}

	/**
	 * Sends the same values as memory, but under category javax_memory with the sampling record
	 * type, for the v2 layout.
	 */
	private void javax_memory() {
		MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
		TagCountPack p = new TagCountPack();

		p.time = DateUtil.currentTime() / 1000L * 1000L;
		p.category = "javax_memory";
		// 레코드 타입 Sampling
		p.tags.put("!rectype", 1);
		PerfXJava.setTagAgentInfo(p);

		p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());
		MemoryUsage usage = mbs.getHeapMemoryUsage();

		p.put("heap_committed", new DecimalValue(usage.getCommitted()));
		p.put("heap_init", new DecimalValue(usage.getInit()));
		p.put("heap_max", new DecimalValue(usage.getMax()));
		p.put("heap_used", new DecimalValue(usage.getUsed()));

		usage = mbs.getNonHeapMemoryUsage();
		p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
		p.put("nonheap_init", new DecimalValue(usage.getInit()));
		p.put("nonheap_max", new DecimalValue(usage.getMax()));
		p.put("nonheap_used", new DecimalValue(usage.getUsed()));

		DataPackSender.send(p);
	}

	private void memPool() {
		List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_memory_pool";
			PerfXJava.setTagAgentInfo(p);

			// Each pool gets its own pack, and packs are told apart by the name tag.
			MemoryUsage usage = mb.getUsage();
			p.putTag("name", mb.getName());
			p.put("committed", new DecimalValue(usage.getCommitted()));
			p.put("init", new DecimalValue(usage.getInit()));
			p.put("max", new DecimalValue(usage.getMax()));
			p.put("used", new DecimalValue(usage.getUsed()));

			DataPackSender.send(p, false);
		}
	}

	private void javaxMemoryPool() {
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000L * 1000L;
		p.category = "javax_memory_pool";
		PerfXJava.setTagAgentInfo(p);
		// 레코드타입 Table
		p.tags.put("!rectype", 2);

		// The six lists are filled in step for each pool, so the same index in every list is one
		// pool's row; @id is a hash of the pool name.
		ListValue idLv = p.fields.internList("@id");
		ListValue nameLv = p.fields.internList("name");
		ListValue committedLv = p.fields.internList("committed");
		ListValue initLv = p.fields.internList("init");
		ListValue maxLv = p.fields.internList("max");
		ListValue usedLv = p.fields.internList("used");

		List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			MemoryUsage usage = mb.getUsage();
			String name = mb.getName();
			idLv.add(HashUtil.hash(name));
			nameLv.add(name);
			committedLv.add(usage.getCommitted());
			initLv.add(usage.getInit());
			maxLv.add(usage.getMax());
			usedLv.add(usage.getUsed());
		}
		DataPackSender.send(p, false);
	}
}

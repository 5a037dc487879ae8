/*
 * Runs one daemon thread that samples the stacks of threads whose names match the configured
 * patterns, whether or not they are traced. It first waits for five seconds of JVM uptime and
 * registers an observer that clears the thread caches when the pattern changes. Each cycle sorts
 * thread ids into target and non-target caches, skips idle or parked stacks and sends the rest as
 * packs with txid and service 0. The counts of matching threads and busy threads from the last
 * full cycle are kept in two public fields.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongLinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class AsyncStackDump extends Thread {

	private static AsyncStackDump instance = null;

	public final static synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	String match = null;

	public void run() {
		// Sampling starts only after the JVM has been up for at least 5000 ms.
		while (SysJMX.getUptime() < 5000) {
			ThreadUtil.sleep(1000);
		}
		this.match = ConfActiveStack.async_thread_match;
		// Both caches hold verdicts made against the old pattern, so they are emptied whenever the
		// configured pattern changes.
		ConfObserver.add("AsyncStackDump", new Runnable() {
			public void run() {
				try {
					if (!CompareUtil.equals(match, ConfActiveStack.async_thread_match)) {
						target.clear();
						not_target.clear();
						match = ConfActiveStack.async_thread_match;
					}
				} catch (Throwable e) {
					Logger.println("AsyncStack1", e.getMessage());
				}
			}
		});
		while (true) {
			int interval = Math.max(2, ConfActiveStack.async_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (!ConfActiveStack.async_stack_enabled) {
					continue;
				}
				process();
			} catch (Throwable t) {
				Logger.println("AsyncStack2", t.getMessage());
			}
		}
	}

	Configure conf = Configure.getInstance();
	/**
	 * Each cache holds at most 2000 thread ids. A thread's name is checked only on first sight, so
	 * renaming it later has no effect until the pattern changes.
	 */
	LongLinkedSet target = new LongLinkedSet().setMax(2000);
	LongLinkedSet not_target = new LongLinkedSet().setMax(2000);

	public void process() {
		StrMatch[] matchList = ConfActiveStack._async_thread_match_set;
		// With no patterns the cycle ends here and the published counts keep their previous
		// values.
		if (matchList.length == 0)
			return;

		int pooled_count = 0;
		int active_count = 0;
		List<AbstractPack> packs = null;
		if (ConfActiveStack.active_stack_zip_enabled)
			packs = new ArrayList<AbstractPack>(40);
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] thread = tmb.getAllThreadIds();
		for (long threadId : thread) {
			if (not_target.contains(threadId))
				continue;
			// A null ThreadInfo means the thread is no longer alive, so its id is marked as not a
			// target.
			ThreadInfo info = tmb.getThreadInfo(threadId, ConfActiveStack.async_callstack_depth);
			if (info == null) {
				not_target.put(threadId);
				continue;
			}
			String currentThreadName = info.getThreadName();
			if (!target.contains(threadId)) {
				if (currentThreadName == null || !isOk(currentThreadName, matchList)) {
					not_target.put(threadId);
					continue;
				}
				target.put(threadId);
			}
			// Every matching thread counts as pooled; only threads whose stack is neither empty
			// nor parking count as active.
			pooled_count++;
			StackTraceElement[] se = info.getStackTrace();
			if (ConfActiveStack.isEmptyOrParking(se))
				continue;
			active_count++;
			// The strict comparison caps packs at async_stack_count minus one; with a count of 10
			// the first 9 active threads are sent, while active_count keeps counting the rest.
			if (active_count < ConfActiveStack.async_stack_count) {
				ActiveStackPack1 actStack = new ActiveStackPack1();
				actStack.time = DateUtil.currentTime();
				actStack.activeStackId = KeyGen.next();
				// These packs are not tied to any trace context, so txid and service are zero.
				actStack.txid = 0;
				actStack.service = 0;
				int max = Math.min(se.length, ConfActiveStack.async_callstack_depth);
				if (!ConfActiveStack.async_stack_thread_name_enabled) {
					actStack.callstack = new int[max];
					for (int i = 0; i < max; i++) {
						actStack.callstack[i] = se[i].hashCode();
						actStack.callstack_hash ^= actStack.callstack[i];
						DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
					}
				} else {
					// the thread name is appended as one extra frame
					actStack.callstack = new int[max + 1];
					for (int i = 0; i < max; i++) {
						actStack.callstack[i] = se[i].hashCode();
						actStack.callstack_hash ^= actStack.callstack[i];
						DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
					}
					// The name's hash is also folded into callstack_hash, so the same stack on two
					// differently named threads gives two different signatures.
					actStack.callstack[max] = currentThreadName.hashCode();
					actStack.callstack_hash ^=actStack.callstack[max];
					DataTextAgent.STACK.add(actStack.callstack[max], info.getThreadName());
				}
				if (packs != null) {
					packs.add(DataPackSender.setInfo(actStack));
					if (packs.size() >= 30) {
						DataPackSender.sendActiveStackZip(packs);
						packs = new ArrayList<AbstractPack>(40);
					}
				} else {
					// Passes true only on every 100th active thread.
					DataPackSender.send(actStack, (active_count % 100) == 0 ? true : false);
				}
			}
		}
		if (packs != null)
			switch (packs.size()) {
			case 0:
				break;
			case 1:
				DataPackSender.send((ActiveStackPack1) packs.get(0), false);
				break;
			default:
				DataPackSender.sendActiveStackZip(packs);
				break;
			}
		// The counts are assigned only after the cycle finishes, so readers always see complete
		// figures from one cycle.
		this.pooledThreadCount = pooled_count;
		this.activeThreadCount = active_count;
	}

	public int pooledThreadCount;
	public int activeThreadCount;

	/**
	 * Returns true as soon as any pattern includes the name, and false for an empty array.
	 */
	private boolean isOk(String tname, StrMatch[] matchers) {
		for (StrMatch matcher : matchers) {
			if (matcher.include(tname))
				return true;
		}
		return false;
	}
}

/*
 * Runs one daemon thread that periodically samples the stacks of traced transactions. Each cycle
 * sleeps, and if sampling is enabled it walks the TraceContextManager contexts. For each context
 * it adds an ActiveStackStep to the context's profile and hashes the top frames into an
 * ActiveStackPack1, registering each frame's text in DataTextAgent.STACK. Packs go out one by one
 * or in zipped batches. process_perf_enabled does the same work and also attaches CPU, allocation,
 * SQL, result set and HTTP call figures.
 */
package valvadex.agent.counter.meter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class ActiveStackDump extends Thread {

	private static ActiveStackDump instance = null;

	/**
	 * Synchronized so the first caller alone creates and starts the thread; later calls return the
	 * running instance.
	 */
	public final static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		while (true) {
			// Configuration is reread every cycle, so changes apply on the next sleep; the floor
			// makes 0 or 1 second become 2.
			int interval = Math.max(2, ConfActiveStack.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (!ConfActiveStack.active_stack_enabled) {
					continue;
				}

				if (!ConfActiveStack.active_stack_perfx_enabled) {
					process();
				} else {
					process_perf_enabled();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();

	public void process() {
		// A null list means each pack is sent on its own rather than batched.
		List<AbstractPack> packs = null;
		if (ConfActiveStack.active_stack_zip_enabled)
			packs = new ArrayList<AbstractPack>(40);

		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		TraceContext ctx;
		int sent = 0;
		// At most active_stack_count contexts are sampled per cycle; null entries are skipped
		// without counting.
		while (sent < ConfActiveStack.active_stack_count && en.hasMoreElements()) {
			ctx = en.nextElement();
			if (ctx == null)
				continue;
			int elapsed = ctx.getElapsedTime();
			sent++;

			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.activeStackId = KeyGen.next();
			actStack.txid = ctx.txid;
			actStack.service = ctx.service_hash;

			// Incremented once for each sample taken of this context.
			ctx.profileActive++;

			// The step carries the pack's activeStackId, which links the profile entry to the
			// stack sample.
			ActiveStackStep step = new ActiveStackStep(actStack.activeStackId);
			step.hasCallstack = true;
			// The stack is read from the transaction's own thread while it runs, so it is a
			// snapshot taken from outside that thread.
			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			step.start_time = elapsed;
			actStack.elapsed = elapsed;
			ctx.profile.addTail(step);

			// Frames are kept from the top of the stack down; a 120-frame stack with depth 50
			// yields 50 hashes, while a 10-frame stack yields 10.
			int max = Math.min(se.length, ConfActiveStack.active_callstack_depth);

			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				// XOR folds all frame hashes into one signature for the whole stack.
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}

			actStack.perfx_included = false;
			if (ConfActiveStack.active_stack_thread_name_enabled) {
				actStack.thread_name = ctx.thread.getName();
			}
			if (packs != null) {
				packs.add(DataPackSender.setInfo(actStack));
				// The batch is flushed at 30, so a zipped batch never holds more than 30 packs.
				if (packs.size() >= 30) {
					DataPackSender.sendActiveStackZip(packs);
					packs = new ArrayList<AbstractPack>(40);
				}
			} else {
				// Passes true only on every 100th context, for example when sent is 100 or 200.
				DataPackSender.send(actStack, (sent % 100) == 0 ? true : false);
			}
		}
		// Leftovers after the loop: none sends nothing, a single pack is sent unzipped, and two or
		// more go as one zip.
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

	}

	/**
	 * Same sampling, batching and flushing as process, with perf figures added to each pack.
	 */
	private void process_perf_enabled() {
		List<AbstractPack> packs = null;
		if (ConfActiveStack.active_stack_zip_enabled)
			packs = new ArrayList<AbstractPack>(40);
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		TraceContext ctx;
		int sent = 0;
		while (sent < ConfActiveStack.active_stack_count && en.hasMoreElements()) {
			ctx = en.nextElement();
			if (ctx == null)
				continue;
			int elapsed = ctx.getElapsedTime();
			sent++;

			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.activeStackId = KeyGen.next();
			actStack.txid = ctx.txid;
			actStack.service = ctx.service_hash;

			ctx.profileActive++;

			ActiveStackStep step = new ActiveStackStep(actStack.activeStackId);
			step.hasCallstack = true;
			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			step.start_time = elapsed;
			actStack.elapsed = elapsed;
			ctx.profile.addTail(step);

			int max = Math.min(se.length, ConfActiveStack.active_callstack_depth);

			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}

			actStack.perfx_included = true;
			// A positive start value is a captured baseline, so the figure is the thread's usage
			// since the transaction began; with no baseline the field is left unset.
			if (ctx.start_cpu > 0) {
				actStack.cputime = (int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu);
			}
			if (ctx.start_malloc > 0) {
				actStack.malloc = SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc;
			}

			actStack.sql_count = ctx.sql_count;
			actStack.sql_time = ctx.sql_time;
			// Only a statement that is still running adds its connection and SQL hashes.
			SqlStepX sql = ctx.sql;
			if (sql != null) {
				actStack.active_sql_dbc = sql.dbc;
				actStack.active_sql_hash = sql.hash;
			}

			actStack.rs_count = ctx.rs_count;
			actStack.rs_time = (int) ctx.rs_time;

			actStack.httpc_count = ctx.httpc_count;
			actStack.httpc_time = ctx.httpc_time;
			actStack.active_httpc_hash = ctx.active_httpc_hash;

			if (ConfActiveStack.active_stack_thread_name_enabled) {
				actStack.thread_name = ctx.thread.getName();
			}

			if (packs != null) {
				packs.add(DataPackSender.setInfo(actStack));
				if (packs.size() >= 30) {
					DataPackSender.sendActiveStackZip(packs);
					packs = new ArrayList<AbstractPack>(40);
				}
			} else {
				DataPackSender.send(actStack, (sent % 100) == 0 ? true : false);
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
	}

}

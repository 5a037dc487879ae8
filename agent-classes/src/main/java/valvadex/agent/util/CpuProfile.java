/*
 * Samples per-thread CPU time and allocated bytes on a fixed interval and appends the heaviest
 * threads, with their stacks, to a dump file. run() drives the loop, and process() computes each
 * thread's change since the previous pass, using lastValTable as the memory between passes. A
 * sampling session starts whenever ConfDebug.debug_cpu_trigger differs from the value last seen.
 * The first pass of a session only records a baseline, and later passes each write one block until
 * debug_cpu_dump_count passes have run. All passes of one session append to the same file, named
 * with the session's start time.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.var.L2;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * Background thread that, while debug_cpu_enabled is set, appends per-thread CPU and allocation
 * deltas to a dump file in valvadex.home/dump.
 */
public class CpuProfile extends Thread {
	
	private static CpuProfile instance = null;
	/**
	 * Lazily creates, starts and names the single daemon sampler; synchronized so concurrent
	 * callers cannot start two threads.
	 */
	public static final synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}
	Configure conf = Configure.getInstance();
	public void run() {
		// With debug_cpu_boot_start set, -1 makes the first enabled pass see a changed trigger and
		// open a session at once, unless the configured trigger is itself -1.
		int trigger = ConfDebug.debug_cpu_boot_start
		? -1
		: ConfDebug.debug_cpu_trigger;
		// MAX_VALUE keeps the count check below true, so nothing is sampled until a trigger change
		// resets this to 0.
		int dump_id = Integer.MAX_VALUE;
		
		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		if (!root.exists()) {
			root.mkdirs();
		}
		String time = DateUtil.ymdhms(DateUtil.currentTime());
		
		long lastCpu = SysJMX.getProcessCPU();
		long[] lastGc = SysJMX.getCurrentProcGcInfo();
		while (true) {
			ThreadUtil.sleep(ConfDebug.debug_cpu_interval);
			if (ConfDebug.debug_cpu_enabled == false) 
				continue;
			
			// A changed trigger opens a new session: a fresh file timestamp, dump numbering
			// restarted and per-thread history discarded.
			if (trigger != ConfDebug.debug_cpu_trigger) {
				dump_id = 0;
				time = DateUtil.ymdhms(DateUtil.currentTime());
				lastValTable.clear();
				trigger = ConfDebug.debug_cpu_trigger;
			}
			
			// Example with debug_cpu_dump_count 3: pass 0 is the baseline, passes 1 and 2 write
			// blocks, and at 3 the session idles until the trigger changes again.
			if (dump_id >= ConfDebug.debug_cpu_dump_count)
				continue;
			
			SecurityMaster secu = SecurityMaster.getInstance();

			// The baseline pass resets the process CPU and GC counters and fills lastValTable, so
			// the first written block shows deltas over one interval only.
			if (dump_id == 0) {
				try {
					lastCpu = SysJMX.getProcessCPU();
					lastGc = SysJMX.getCurrentProcGcInfo();
					// baseline snapshot, nothing is written
					process(null);
				} catch (Throwable t) {
				}
			} else {
				PrintWriter out = null;
				try {
					// The same session time yields the same file, so each block is appended rather
					// than starting a new file.
					File file = getDumpFile(root, "valvadex-cpu-"+ secu.PCODE +"-"+ secu.ONAME, time);
					
					out = new PrintWriter(new FileWriter(file, true));
					out.println();
					
					// The header carries process CPU, GC count and GC time, each as the difference
					// since the previous pass of this session.
					long nowCpu = SysJMX.getProcessCPU();
					long[] nowGc = SysJMX.getCurrentProcGcInfo();
					StringBuffer sb = new StringBuffer();
					sb.append(AnsiPrint.green("#"+dump_id + " Time: "+DateUtil.timestamp()));
					sb.append(AnsiPrint.green(" @cpu ")).append(FormatUtil.print(nowCpu-lastCpu, "#,##0"));
					sb.append(AnsiPrint.green(" @gc ")).append(FormatUtil.print(nowGc[0]-lastGc[0], "#,##0"));
					sb.append(AnsiPrint.green(" @gcTime ")).append(FormatUtil.print(nowGc[1]-lastGc[1], "#,##0"));

					lastCpu= nowCpu;
					lastGc = nowGc;
					
					out.println(sb);
					process(out);
					out.flush();
				} catch (Throwable t) {
				} finally {
					FileUtil.close(out);
				}
			}
			// Incremented even when the pass threw, so a failing pass still uses up one of the
			// session's dumps.
			dump_id++;
		}
	}
	
	public static File getDumpFile(File root, String prefix,String time){
		String name = prefix + "." + time + ".wdmp";
		return new File(root, name);

	}
	
	/**
	 * Holds, per thread id, the CPU milliseconds (v1) and allocated bytes (v2) seen on the
	 * previous pass, so deltas survive across passes.
	 */
	private LongKeyLinkedMap<L2> lastValTable = new LongKeyLinkedMap<L2>() {
		protected L2 create(long key) {
			return new L2();
		}
	}.setMax(2000);
	
	/**
	 * Snapshot of one thread for one pass: its running totals and its change since the previous
	 * pass.
	 */
	private static class VALUE {
		String name;
		long cpu;
		long mem;
		long dcpu;
		long dmem;
		public VALUE(String name, long cpu, long mem, long dcpu, long dmem) {
			this.name = name;
			this.cpu = cpu;
			this.mem = mem;
			this.dcpu = dcpu;
			this.dmem = dmem;
		}
	}

	/**
	 * Passing null only refreshes lastValTable; with a writer it also prints the top threads
	 * ranked by this pass's deltas.
	 */
	private void process(PrintWriter out) {
		LongKeyLinkedMap<VALUE> thisList = new LongKeyLinkedMap<VALUE>();
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		// thread dump
		long[] thread = tmb.getAllThreadIds();
		for (int i = 0; i < thread.length; i++) {
			ThreadInfo fo = tmb.getThreadInfo(thread[i]);
			
			long id = fo.getThreadId();
			String name = fo.getThreadName();
			long mem = SysJMX.getThreadAllocBytes(thread[i]);
			// The thread MXBean reports CPU time in nanoseconds; dividing by 1,000,000 gives
			// milliseconds, e.g. 2,500,000,000 ns becomes 2,500 ms.
			long cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;
		
			// delta
			L2 v = lastValTable.intern(id);
			// The delta is measured against what this thread id held on the previous pass, and the
			// stored values are then overwritten for the next pass.
			long dcpu = cpu - v.v1;
			long dmem = mem - v.v2;
			
			// last val update
			v.v1 = cpu;
			v.v2 = mem;
			
			thisList.put(id, new VALUE(name, cpu, mem, dcpu, dmem));
		}
		// The history above is updated before this return, which is what lets the baseline pass
		// prime the next pass.
		if (out == null) {
			return;
		}
		// Orders by allocation delta descending, then CPU delta descending, then thread id
		// descending, so ties still sort the same way each time.
		thisList.sort(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<VALUE>>() {
			public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o1, LongKeyLinkedMap.LongKeyLinkedEntry<VALUE> o2) {
				int d =CompareUtil.compareTo(o2.getValue().dmem , o1.getValue().dmem);
				if(d !=0){
					return d;
				}
				
				d =CompareUtil.compareTo(o2.getValue().dcpu , o1.getValue().dcpu);
				if(d !=0){
					return d;
				}

				return CompareUtil.compareTo(o2.getKey(), o1.getKey());
			}
		});

		LongEnumer en = thisList.keys();
		// Writes at most debug_cpu_dump_thread_count threads, taken from the top of the sorted
		// list.
		for (int i = 0; i < ConfDebug.debug_cpu_dump_thread_count && en.hasMoreElements(); i++) {
			long id = en.nextLong();
			VALUE v = thisList.get(id);

			out.println("");
			out.print(":::thread::: " + id + " ");
			out.print(v.name + " ");
			out.print("cpu " + FormatUtil.print(v.cpu, "#,##0"));
			out.print(AnsiPrint.green(" @cpu " + FormatUtil.print(v.dcpu, "#,##0")));
			out.print(" mem " + FormatUtil.print(v.mem, "#,##0"));
			out.print(AnsiPrint.green(" @mem " + FormatUtil.print(v.dmem, "#,##0")));

			// When the thread is running a traced transaction, the line also shows that
			// transaction's elapsed time and its CPU use since the transaction started.
			TraceContext ctx = TraceContextManager.getContext(id);
			if (ctx != null) {
				out.print(" :::tx::: " + ctx.txid + " " + ctx.service_name + " ");
				out.print((ctx.getElapsedTime())+"ms ");
				// Memory since the transaction started is printed only when a start allocation
				// figure was recorded, that is, when it is above zero.
				out.print(v.cpu - ctx.start_cpu+"cpu");
				if (ctx.start_malloc > 0) {
					out.print(v.mem - ctx.start_malloc+"mem");
				}
			}

			out.println("");

			try {
				// Requests up to 500 frames; a failure here skips only this thread's stack, not
				// the rest of the block.
				printStack(out, tmb.getThreadInfo(id,500));
			} catch (Throwable c) {
			}
		}
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		if (f == null) {
			return;
		}
		StackTraceElement[] se = f.getStackTrace();
		if (se != null) {
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null) {
					out.println("\t"+se[i]);
				}
			}
		}
	}
}

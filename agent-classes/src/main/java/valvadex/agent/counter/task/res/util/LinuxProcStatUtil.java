/*
 * Samples Linux resource usage from /proc: system memory from /proc/meminfo, whole-machine CPU
 * from /proc/stat, and one process's resident memory and CPU from /proc/<pid>. Memory lines are
 * split into words and routed through a table of per-key setters into a Memory object, with values
 * in bytes. Both CPU readers work on differences between this call and the previous call, which
 * are kept in static fields, so the first call of each gives zeros. Those fields are not tied to a
 * pid. Process RSS is the statm page count times a configured page size, or else a page size
 * probed once with getconf.
 */
package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class LinuxProcStatUtil {
	public static boolean isLinux(){
		// The only test is whether /proc/stat exists; the OS name is not checked.
		return new File("/proc/stat").exists();
	}
	/**
	 * Cumulative jiffy counters from the aggregate line of /proc/stat, with the wall-clock time of
	 * the read.
	 */
	static class CpuStatRaw {
		public long timestamp;
		public long user, nice, system, idle, iowait,irq,softirq,steal;
	}
	
	/**
	 * Shares of one interval between two getCpu calls, as percentages; jiffies is the total ticks
	 * in that interval.
	 */
	public static class CPUStat {
		public long jiffies;
		public float pct;
		public float user, nice, system, idle, iowait,irq,softirq,steal;
	}
	
	public static class Memory {
		public long total;
		public long free;
		public long available;
		public long buffers;
		public long swapfree;
		public long swaptotal;
	}
	/**
	 * The key includes the trailing colon, as it appears in meminfo; lines whose first word has no
	 * entry are ignored.
	 */
	static StringKeyLinkedMap<MemoryHandler> handler = new StringKeyLinkedMap<MemoryHandler>();
	static {
		handler.put("MemTotal:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.total = v;
			}
		});
		handler.put("MemFree:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.free = v;
			}
		});
		handler.put("MemAvailable:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.available = v;
			}
		});
		handler.put("Buffers:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.buffers = v;
			}
		});
		handler.put("SwapTotal:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.swaptotal = v;
			}
		});
		handler.put("SwapFree:", new MemoryHandler() {
			public void set(Memory m, long v) {
				m.swapfree = v;
			}
		});
		
	}
	public static Memory getMemory() {
		File file = new File("/proc", "meminfo");
		BufferedReader br = null;
		if (file == null || file.exists() == false) {
			return null;
		}
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			Memory memperf = new Memory();
			while ((line = br.readLine()) != null) {
				// For example "MemTotal:   16303412 kB" splits into three words and gives 16303412
				// * 1024 bytes; a line with no unit word is skipped.
				String[] words = line.trim().split("[ \t\r\n]+");
				if (words == null || words.length < 3) {
					continue;
				}
				long value = Long.parseLong(words[1]) * toBytes(words[2]);
				
				MemoryHandler h = handler.get(words[0]);
				
				if (h != null) {
					h.set(memperf, value);
				}
			}
			return memperf;
		} catch (Throwable e) {
		} finally {
			FileUtil.close(br);
		}
		// Any failure while reading or parsing, for instance a non-numeric second word, discards
		// the whole result.
		return null;
	}
	interface MemoryHandler {
		public void set(Memory m, long v);
	}
	/**
	 * Parses the first output line of getconf PAGE_SIZE; on empty output or any exception it logs
	 * and returns 0.
	 */
	private static int checkPageSize(){
		Runtime rt = Runtime.getRuntime();
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		BufferedReader br = null;

		try {		
			Process process=rt.exec(new  String []{"getconf","PAGE_SIZE"});
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();
			br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			if(line!=null && line.length()>0 ){
				return Integer.parseInt(line);
			}else{
				Logger.println("LinuxProcStat", "page size error ");
				return 0 ;
			}	
		} catch (Exception e) {
			Logger.println("LinuxProcStat", e.toString());
			return 0;
		} finally {
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
			FileUtil.close(br);
		}
	}
	
	/**
	 * -1 means not yet probed; a failed probe stores 0, which is not negative, so the probe is not
	 * repeated.
	 */
	private static int pageSize = -1;
	public static long getProcRss(int pid) {
		BufferedReader br = null;
		String statmFile="/proc/"+pid+"/statm";
		try {
			if(pageSize<0){
				pageSize=checkPageSize();
			}
			File file = new File(statmFile);
			br = new BufferedReader(new FileReader(file));

			String line = null;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split(" ");
				if (tokens == null || tokens.length <= 2)
					continue;

				// second field of statm is the resident set size in pages
				int rssPages = Integer.parseInt(tokens[1]);
				// A positive configured page size wins over the probed one; 2500 pages * 4096
				// gives 10240000 bytes, with the long cast keeping the product from overflowing
				// int.
				if(ConfSysMon.linux_pagesize>0){
					return (long) rssPages * ConfSysMon.linux_pagesize;
				}
				return (long) rssPages * pageSize; 
			}
		} catch (Exception e) {
			Logger.println("LinuxProcStat", e.toString());
			return 0;
		} finally {

			FileUtil.close(br);
		}
		return 0;
	}
	/**
	 * The match ignores case; any other unit, or a value with no unit, uses a factor of 1.
	 */
	private static long toBytes(String unit) {
		long ret;
		if ("tb".equals(unit.toLowerCase()))
			ret = 1099511627776l;
		else if ("gb".equals(unit.toLowerCase()))
			ret = 1073741824L;
		else if ("mb".equals(unit.toLowerCase()))
			ret = 1048576L;
		else if ("kb".equals(unit.toLowerCase()))
			ret = 1024L;
		else
			ret = 1L;
		return ret;
	}
	
	/**
	 * One pair of fields serves every pid, so calls with different pids take their deltas from
	 * each other's readings.
	 */
	static long lastProcCpuTime = 0;
	static long lastTime = 0;
	public static float getProcCpu(int pid) {
		int ncpu= Runtime.getRuntime().availableProcessors();
		long now = System.currentTimeMillis();
		File file = new File("/proc/" + pid + "/stat");
		// Read and parse errors are not caught in this method and reach the caller.
		byte[] b = FileUtil.readAll(file);	
		String s = new String(b);
		String[] words = StringUtil.tokenizer(s, " ");
		// utime, stime, cutime, cstime in clock ticks
		long uCpuTime = Long.parseLong(words[13]);
		long sCpuTime = Long.parseLong(words[14]);
		uCpuTime += Long.parseLong(words[15]);
		sCpuTime += Long.parseLong(words[16]);
		long totCpuTime = uCpuTime + sCpuTime;
		long oldCpuTime = lastProcCpuTime;
		// The clock tick rate is fixed at 100 per second and is not read from the system.
		long scClkTck = 100;
		double timediff = now - lastTime;
		float procCpu = 0;
		lastTime = now;
		lastProcCpuTime = totCpuTime;
		if (oldCpuTime > 0 && timediff > 0.0) {
			// With 50 ticks over 1000 ms this gives 100*50/100/1 = 50, and with 4 CPUs it becomes
			// 12.5, a share of the whole machine.
			procCpu = (float) ((100.0 * ((totCpuTime - oldCpuTime)) / scClkTck) / (timediff / 1000.0));
			procCpu=procCpu/ncpu;
			return procCpu;
		} else
			return 0;
	}
	private static CpuStatRaw lastCPUStatRaw;
	public static CPUStat getCpu() {
		CpuStatRaw rawCPUStat = new CpuStatRaw();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File("/proc", "stat")));
			String line = br.readLine();
			String[] words = StringUtil.tokenizer(line, " ");
			// Only the first, aggregate "cpu" line is used, and it must have at least nine tokens.
			if (words.length > 8 && words[0].equals("cpu")) {
				rawCPUStat.timestamp = System.currentTimeMillis();
				rawCPUStat.user = Long.parseLong(words[1]);
				rawCPUStat.nice = Long.parseLong(words[2]);
				rawCPUStat.system = Long.parseLong(words[3]);
				rawCPUStat.idle = Long.parseLong(words[4]);
				rawCPUStat.iowait = Long.parseLong(words[5]);
				rawCPUStat.irq = Long.parseLong(words[6]);
				rawCPUStat.softirq = Long.parseLong(words[7]);
				rawCPUStat.steal = Long.parseLong(words[8]);
			} else
				return null;
		} catch (Throwable t) {
			
			return null;
		} finally {
			FileUtil.close(br);
		}

		// The reading is stored before the deltas are computed, so the next call measures from
		// here. On the first call the returned CPUStat has every field zero.
		CpuStatRaw oldRawCPUStat = lastCPUStatRaw;
		lastCPUStatRaw = rawCPUStat;

		CPUStat cpu = new CPUStat();
		if (oldRawCPUStat != null) {
			long user = (rawCPUStat.user - oldRawCPUStat.user);
			long nice = (rawCPUStat.nice - oldRawCPUStat.nice);
			long system = (rawCPUStat.system - oldRawCPUStat.system);
			long idle = (rawCPUStat.idle - oldRawCPUStat.idle);
			long iowait = (rawCPUStat.iowait - oldRawCPUStat.iowait);
			long irq = (rawCPUStat.irq - oldRawCPUStat.irq);
			long softirq = (rawCPUStat.softirq - oldRawCPUStat.softirq);
			long steal = (rawCPUStat.steal - oldRawCPUStat.steal);
			cpu.jiffies = user + nice + system + idle + iowait+irq+softirq+steal;
			// pct counts every state except idle and iowait: deltas user 30, system 10, idle 60
			// give jiffies 100 and pct 40.0. If no tick passed between calls, the float divisions
			// give NaN.
			cpu.pct = ((user + nice + system + irq+softirq+steal)  * 100.0f) / cpu.jiffies;
			cpu.user = (user * 100.0f) / cpu.jiffies;
			cpu.nice = (nice * 100.0f) / cpu.jiffies;
			cpu.system = (system * 100.0f) / cpu.jiffies;
			cpu.idle = (idle * 100.0f) / cpu.jiffies;
			cpu.iowait = (iowait * 100.0f) / cpu.jiffies;
			cpu.irq=(irq * 100.0f) / cpu.jiffies;
			cpu.softirq=(softirq * 100.0f) / cpu.jiffies;
			cpu.steal=(steal * 100.0f) / cpu.jiffies;
		}
		return cpu;
	}
}

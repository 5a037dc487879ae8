/*
 * Runs a daemon thread that builds one CounterPack1 per realtime interval, aligned to wall-clock
 * multiples of that interval. Each registered ICounterTask fills the pack in order, and then the
 * sender threads and DataPackSender receive it. Housekeeping reloads and saves run after every
 * tick. Built-in tasks are created lazily on the first tick with a positive duration, and tasks
 * registered before then wait in a static pending list that is merged in at that moment.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.ContainerConf;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.MeteringInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.infra.InfraMetaReader;
import valvadex.agent.infra.InfraMetaWriter;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.fw.LogSenderThread;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.logsink.zip.ZipSendProxyThread;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CountCollector extends Thread {
	private static CountCollector instance;

	/**
	 * Synchronized lazy creation, so the first call of any caller is what starts the collection
	 * thread.
	 */
	public final static synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Run by process in list order; registerTask appends to it once initialized is true.
	 */
	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();
	/**
	 * Holds tasks registered before initTask runs; initTask appends them after the built-ins and
	 * then clears the list.
	 */
	private static final List<ICounterTask> pendingTasks = new ArrayList<ICounterTask>();
	/**
	 * Set just before initTask on the first non-skipped tick; registerTask reads it to choose
	 * between the pending list and the live list.
	 */
	private static boolean initialized = false;
	/**
	 * Read once per tick by processCustom and run only while custom_task_enabled is on.
	 */
	public static ICounterTask customTask = null;

	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		// Starts the 5-second thread the first time through.
		Fix5SecCollector.getInstance();
		long lastSysTime = DateUtil.nanoToMillis();
		initialized = false;
		int interval = conf.realtime_interval;
		// First interval boundary after now, e.g. interval 2000 at 10500 ms gives 12000.
		long next = interval + System.currentTimeMillis() / interval * interval;
		while (true) {
			// Re-read every tick so configuration changes take effect without a restart.
			interval = conf.realtime_interval;
			long time;
			if (interval == 5000) {
				sleepx(interval / 1000);
				time = System.currentTimeMillis() / 5000 * 5000;
			} else {
				long now = System.currentTimeMillis();
				while (now < next) {
					ThreadUtil.sleep(100);
					now = System.currentTimeMillis();
				}
				// Floors to the boundary actually reached, so a late wake-up at 12130 still stamps
				// 12000 and schedules 14000.
				now = now / interval * interval;
				time = now;
				next = time + interval;
			}

			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			// Measured on the nano clock, so wall-clock jumps do not distort it; duration rounds
			// to whole seconds, e.g. 4600 ms gives (4600+499)/1000 = 5.
			pack.collect_interval_ms = DateUtil.nanoToMillis() - lastSysTime;
			pack.duration = (int) ((pack.collect_interval_ms + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			lastSysTime = DateUtil.nanoToMillis();
			// Intervals under about half a second round to 0 and are dropped, and lastSysTime has
			// already been reset, so the next pack measures only from here.
			if (pack.duration <= 0) {
				continue;
			}
			if (!initialized) {
				initialized = true;
				initTask();
			}

			// Only the filling is gated; the pack is still sent when counters are disabled.
			if (conf.counter_enabled) {
				process(pack);
				processCustom(pack);
				
				PluginExtraCounter.process(pack);
			}
			try {
				LogSenderThread.getInstance().logSelf(pack);
				StdErrSenderThread.getInstance().logSelf(pack);
				StdOutSenderThread.getInstance().logSelf(pack);
				ZipSendProxyThread.getInstance().logSelf(pack);

				TcpRequestMgr.getInstance().logSelf(pack);

				DataPackSender.send(pack);
				
				long lastRecvTime = TcpSession.getLastRecvTime();
				// Logs a warning only in debug mode, and only when the waiting-pack count reaches
				// the factor or the last receive time reaches the configured threshold.
				if (ConfDebug.debug_counterpack_enabled && (CounterPack1.TRACE_WAITING_PACK_COUNT >= ConfDebug.debug_counterpack_factor || lastRecvTime >= ConfDebug.debug_counterpack_recvtime)) {
					warning(lastRecvTime);
				}
			} catch (Throwable t) {
				Logger.println("A205", 10, t);
			}
			if (ConfOpenMx.openmx_enabled) {
				OpenMxEng.getInstasnce();
			}

			// These run every tick after sending, whatever counter_enabled is.
			ParamSecurity.reload();
			ContainerConf.load();
			InfraMetaReader.load();
			InfraMetaWriter.save();
			BlockingDetect.getInstance().save();
			PerfXExecutor.start();
			ThreadDiskUsage.startThread();
			CollectionHolder.gc();
		}
	}

	/**
	 * Built-ins are added in a fixed order, which is the order they run each tick. If a
	 * constructor throws, the tasks already added stay, the rest are not added, and the pending
	 * list is not drained.
	 */
	private void initTask() {
		try {
			tasks.add(new ServiceTransaction());
			tasks.add(new ServiceActiveTransaction());
			tasks.add(new RealtimeUser());
			tasks.add(new ResProcGC());
			tasks.add(new ResProcHeap());
			tasks.add(new ServiceHttpCall());
			tasks.add(new ResProcCPU());
			tasks.add(new ResSysCPU());
			tasks.add(new ServiceSql());
			tasks.add(new ResThreadCount());
			tasks.add(new AgentInfo());
			tasks.add(new ResDBCount());
			tasks.add(new ResWasThreadPool());
			tasks.add(new ResProcFD());
			tasks.add(new MeteringInfo());
			BlockingDetect.getInstance().load();
			if (ConfLogSink.logsink_stdout_enabled) {
				StdOutSenderThread.getInstance();
			}
			if (ConfLogSink.logsink_stderr_enabled) {
				StdErrSenderThread.getInstance();
			}
			for (ICounterTask task : pendingTasks) {
				tasks.add(task);
			}
			pendingTasks.clear();
		} catch (Throwable t) {
			Logger.println(this.getClass().getName(), t);
		}

	}

	/**
	 * A null task is ignored. Before initialization the task is queued; after it, the task joins
	 * the singleton's live list, which is how CounterTaskExtendedRegistry attaches itself.
	 */
	public void registerTask(ICounterTask task) {
		if(task == null) return;
		if(!initialized) {
			pendingTasks.add(task);
		} else {
			if(instance == null || instance.tasks == null) return;
			instance.tasks.add(task);
		}
	}

	protected void processCustom(CounterPack1 pack) {
		Configure conf = Configure.getInstance();
		// A local copy keeps the null check and the call on the same object if the field is
		// swapped concurrently.
		ICounterTask custom = customTask;
		if (conf.custom_task_enabled && custom != null) {
			try {
				custom.process(pack);
			} catch (Throwable e) {
				Logger.println("CountCollectorCustom", 10, e);
			}
		}
	}

	protected void warning(long lastRecvTime) {
		TcpRequestMgr tcpr = TcpRequestMgr.getInstance();
		SLog sb = new SLog();
		sb.red("id", "WARNING");
		sb.red("wait", CounterPack1.TRACE_WAITING_PACK_COUNT);
		// The drop count is shown only when something was dropped.
		if(tcpr.sendDropped1>0)
		sb.green("drop", tcpr.sendDropped1);
		sb.a("q1-size", tcpr.getSizeQue1());
		sb.red("last-recvtime", lastRecvTime);
		sb.green("localport", TcpSession.connection_localport);
		sb.green("pid", SysJMX.getProcessPID());
		Logger.println(sb.str());
	}

	private void process(CounterPack1 pack) {
		// Each task has its own try so a failing task does not stop the ones after it.
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("CountCollector", 10, t);
			}
		}
	}

	private CountCollector() {
	}

	/**
	 * The first 2-second sleep moves past the boundary returned last time, since otherwise the
	 * check would succeed again at once. It then polls every 200 ms until the current second is a
	 * multiple of interval, e.g. every 5 seconds for interval 5.
	 */
	static void sleepx(int interval) {
		long lasttime = System.currentTimeMillis();
		ThreadUtil.sleep(2000);
		while (true) {
			long nowtime = System.currentTimeMillis();
			if (nowtime < lasttime) {
				// A backward jump of 3 s or more is always logged; a smaller one is logged only
				// when timecheck_print_enabled is on.
				if (lasttime - nowtime >= 3000) {
					Logger.println("TIMECHECK", 10,
							AnsiPrint.red("fatal warning time-reverse " + (nowtime - lasttime) + "ms"));
				} else {
					if (Configure.getInstance().timecheck_print_enabled) {
						Logger.println("TIMECHECK", 10, "warning time-reverse " + (nowtime - lasttime) + "ms");
					}
				}
			}
			lasttime = nowtime;

			long now = DateUtil.currentTime() / 1000;
			if (now == now / interval * interval)
				return;
			ThreadUtil.sleep(200);
		}
	}
}

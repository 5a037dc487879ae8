/*
 * Counter task that runs agent housekeeping on each process call. It reports a recorded
 * OutOfMemoryError and refreshes several collectors. About hourly, or when forceSend is set, it
 * resends boot information. It sends name texts every five minutes, watches for a per-process
 * shutdown marker file, and installs or removes an uncaught-exception handler that records OOMs.
 * The handler writes oom_thread and oom_message, and the next process call reads and clears them.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.boot.AgentProperty;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.infra.InfraCollector;
import valvadex.agent.net.TcpSession;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.tags.AgentMetaTags;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.urlnorm.RebuildUrlNormScheduler;
import valvadex.diagnosis.DiagnosisAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.workspace.LogSinkAgentProperty;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {

	/**
	 * Boot information shared with other tasks; MeteringInfo reads CLOUD_PLATFORM from it.
	 */
	public static ParamPack info;
	/**
	 * The first full boot send happens 300,000 ms (five minutes) after construction. After that,
	 * each send pushes the next one an hour ahead.
	 */
	public long nextTime = System.currentTimeMillis() + 300000;

	/**
	 * Setting this to true makes the next process call run the boot-send block at once; that call
	 * resets it to false.
	 */
	public static volatile boolean forceSend = false;

	private static boolean first_connected = true;

	public void process(CounterPack1 p) {
		PiiMask.update();

		// check oom error
		if (oom_message != null) {
			Logger.red("Warning OOM: " + oom_thread + " " + oom_message);
			Alert.oom_error(oom_thread, oom_message);
			oom_message = null;
			oom_thread = null;
		}

		AppCtxStatCollector.update();

		ComponentsVersions.search();

		RebuildUrlNormScheduler.checkBuildScanOrReset();

		p.starttime = SysJMX.getStartTime();

		long now = System.currentTimeMillis();
		// forceSend is cleared and nextTime is moved before the sends, so a send that fails still
		// waits an hour unless forced again.
		if (now > nextTime || forceSend) {
			forceSend = false;

			// 1hour
			nextTime = now + 3600000L;

			if (ConfAgentTags.kic_enabled) {
				if (CloudPlatformHelper.HAS_CHECKED == false)
					CloudPlatformHelper.update(info);
			}

			InfraCollector.collect(info);
			DataPackSender.sendBoot(info);

			ComponentsVersions.send();
		}

		// Method texts are sent only once a connection has lasted more than 5,000 ms. The
		// DataTextAgent reset happens just on the first such call in the process.
		if (TcpSession.last_connected_time > 0 && now > TcpSession.last_connected_time + 5000) {
			if (first_connected) {
				first_connected = false;
				DataTextAgent.getInstance().reset();
			}
			DataTextAgent.sendMethodAfterBoot();
		}
		
		//name 300sec
		sendName(now);

		p.containerKey = KubeUtil.container_key;

		checkAutoScaleIn();

		// httpc version setting
		if(ConfVersion.trace_httpc_version==1){
			HttpcStepX.VERSION=1;
		}else{
			HttpcStepX.VERSION=2;
		}
		
		AgentMetaTags.sendTags();

		// Any throwable from handler setup is swallowed, so the later steps of process still run.
		try {
			attachOOMAlert();
		} catch (Throwable t) {
		}

		if(ConfDiagnosis.diagnosis_enabled){
			DiagnosisAgent.getInstasnce();			
		}
		
		//agent property
		AgentProperty.send();
		
		//log sink agent property
		LogSinkAgentProperty.send();
	}

	private long last_name_sent = 0;
	/**
	 * Sends at most once per 300,000 ms. last_name_sent starts at 0, so the first call always
	 * sends. Each text is added only when its id or text is set.
	 */
	private void sendName(long now) {
		if (now - last_name_sent < 300_000) {
			return;
		}
		last_name_sent = now;
		
		SecurityMaster sm = SecurityMaster.getInstance();
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}

		Configure conf = Configure.getInstance();

		if (conf.OKIND != 0) {
			DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);
		}
		if (KubeUtil.container_key != 0) {
			DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
		}
		
		if (ConfMTrace.mtrace_spec != null && ConfMTrace.mtrace_spec.length() > 0) {
			DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
		}
	}

	/**
	 * pid is read once when the object is built and names the marker file below.
	 */
	private int pid = SysJMX.getProcessPID();
	File file = null;

	public static String oom_message;
	public static String oom_thread;

	/**
	 * The file object is built on the first call only. When the marker exists, one SILENT_SHUTDOWN
	 * event is sent and the file is deleted, so it fires again only if the file is created again.
	 */
	private void checkAutoScaleIn() {
		if (file == null) {
			String home = System.getProperty("valvadex.home", ".");
			// The shutdown marker is per process: valvadex_<pid>.shutdown under valvadex.home, or the
			// working directory if that is not set.
			file = new File(home, "valvadex_" + pid + ".shutdown");
			Logger.println(AnsiPrint.green("start shutdown-check: dir=[" + home + "] file=[" + "valvadex_" + pid + ".shutdown]"));
		}

		if (file.exists()) {
			Logger.println(AnsiPrint.red("silent-shutdown-event: " + file.getAbsolutePath()));
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			e.status = 1;
			DataPackSender.send(e);

			file.delete();
		}

	}

	static boolean set_exception_handler = false;
	static Thread.UncaughtExceptionHandler orgin_default_handler;

	/**
	 * Kept in step with event_oom_enabled on each call. When disabled, it restores the saved
	 * handler if this code had installed one. When enabled, it installs its handler only once,
	 * remembering the previous default.
	 */
	static void attachOOMAlert() {
		if (ConfSysMon.event_oom_enabled == false) {
			if (set_exception_handler) {
				Thread.setDefaultUncaughtExceptionHandler(orgin_default_handler);
				orgin_default_handler = null;
				set_exception_handler = false;
			}
			return;
		}

		if (set_exception_handler)
			return;
		set_exception_handler = true;
		final Thread.UncaughtExceptionHandler origin = Thread.getDefaultUncaughtExceptionHandler();
		orgin_default_handler = origin;

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try {
					// Only OutOfMemoryError is recorded. If the error has no message, oom_message
					// stays null and process reports nothing. The error is still passed on below.
					if (e instanceof OutOfMemoryError) {
						oom_thread = t.getName();
						oom_message = e.getMessage();
					}
				} catch (Throwable thr) {
				}
				// Passes the error to the previous default handler. Without one, it prints in the
				// JVM's usual "Exception in thread" form.
				if (origin != null) {
					origin.uncaughtException(t, e);
				} else {
					System.err.print("Exception in thread \"" + t.getName() + "\" ");
					e.printStackTrace(System.err);
				}
			}
		});
		Logger.yellow("Thread.setDefaultUncaughtExceptionHandler origin=" + (origin == null ? "null" : origin.getClass().getName()));
	}

}

/*
 * Once an OID is set, writes newline-separated key=value lines describing this agent process to
 * <pcode>_<oid>.meta under infra_meta_write_dir. save skips the write when the feature is off,
 * when the OID is 0, or when the blob, pcode and oid all match the last successful write. After
 * three consecutive failures, further attempts wait infra_meta_write_retry_interval_sec from the
 * last failure. A successful write under a new pcode or oid deletes the previous file, and an
 * optional shutdown hook deletes the last written one.
 */
package valvadex.agent.infra;

import java.io.File;
import java.io.UnsupportedEncodingException;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.tools.KubeUtil;
import valvadex.util.FileUtil;
import valvadex.util.SysJMX;

/**
 * agent-side host-local infra 메타데이터 publisher.
 *
 * OID 확정 후 write_dir/<pcode>_<oid>.meta 에 write하고, shutdown hook에서 본인 파일 delete.
 * 연속 실패 시 retry interval 동안 write 시도를 throttle 한다.
 */
public class InfraMetaWriter {

	/**
	 * Number of consecutive failed writes allowed before save starts applying the retry interval.
	 */
	private static final int BURST_RETRIES = 3;

	private static long lastWrittenPcode = 0L;
	/**
	 * A value of 0 means nothing has been written yet; doSave and cleanupOnShutdown rely on this
	 * to skip deleting.
	 */
	private static int lastWrittenOid = 0;
	private static String lastWrittenBlob = null;
	private static int failCount = 0;
	/**
	 * Start of the throttle window; every failure moves it forward.
	 */
	private static long lastFailMillis = 0L;
	private static boolean throttled = false;
	private static volatile boolean shutdownHookRegistered = false;

	public static void save() {
		if (!ConfInfra.infra_meta_enabled) {
			return;
		}
		// The hook is registered before the OID check, but cleanup does nothing until a write has
		// succeeded.
		ensureShutdownHook();
		SecurityMaster sm = SecurityMaster.getInstance();
		final int oid = sm.OID;
		final long pcode = sm.PCODE;
		if (oid == 0) {
			if (ConfInfra.debug_infra_meta_enabled) {
				Logger.println("InfraMeta", "save skip-no-oid");
			}
			return;
		}
		final String blob = buildBlob(sm);
		// The blob also holds the pid, version and start time, so a change in any of these
		// triggers a rewrite.
		if (blob.equals(lastWrittenBlob) && oid == lastWrittenOid && pcode == lastWrittenPcode) {
			if (ConfInfra.debug_infra_meta_enabled) {
				Logger.println("InfraMeta", "save skip-unchanged: pcode=" + pcode + " oid=" + oid);
			}
			return;
		}
		long now = System.currentTimeMillis();
		int intervalSec = ConfInfra.infra_meta_write_retry_interval_sec;
		// For example, with interval 30 and the last failure at 100000 ms, calls before 130000
		// return early and a call at 130000 or later tries again. An interval of 0 or less
		// disables the gate.
		if (throttled && intervalSec > 0) {
			long intervalMs = (long) intervalSec * 1000L;
			if (now - lastFailMillis < intervalMs) {
				if (ConfInfra.debug_infra_meta_enabled) {
					Logger.println("InfraMeta", "save skip-throttled: next-attempt-in-ms="
						+ (intervalMs - (now - lastFailMillis)));
				}
				return;
			}
		}
		if (doSave(pcode, oid, blob, now)) {
			failCount = 0;
			throttled = false;
			lastWrittenPcode = pcode;
			lastWrittenOid = oid;
			lastWrittenBlob = blob;
		} else {
			failCount++;
			// throttled stays true until a write succeeds.
			lastFailMillis = now;
			// 3회 실패 = burst 소진. 이후 실패 호출은 throttle gate 진입.
			if (failCount >= BURST_RETRIES) {
				throttled = true;
			}
		}
	}

	private static boolean doSave(long pcode, int oid, String blob, long now) {
		File dir = new File(ConfInfra.infra_meta_write_dir);
		if (!dir.exists()) {
			File parent = dir.getParentFile();
			if (parent != null && !parent.canWrite()) {
				logFail("parent unwritable: " + parent.getAbsolutePath());
				return false;
			}
			// If mkdirs returns false but the directory now exists, for instance because something
			// else created it meanwhile, the write goes ahead.
			if (!dir.mkdirs()) {
				if (!dir.exists()) {
					logFail("mkdirs failed: " + dir.getAbsolutePath());
					return false;
				}
			}
		}
		if (!dir.canWrite()) {
			logFail("dir unwritable: " + dir.getAbsolutePath());
			return false;
		}
		File target = new File(dir, pcode + "_" + oid + ".meta");
		if (target.exists() && !target.canWrite()) {
			logFail("target unwritable: " + target.getAbsolutePath());
			return false;
		}
		byte[] bytes;
		try {
			bytes = blob.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// Falls back to the platform default charset.
			bytes = blob.getBytes();
		}
		int rc = FileUtil.save(target, bytes);
		if (rc != 0) {
			logFail("FileUtil.save rc=" + rc + " target=" + target.getAbsolutePath());
			return false;
		}
		// pcode 또는 oid 변경 시 이전 파일 정리.
		if (lastWrittenOid != 0 && (lastWrittenOid != oid || lastWrittenPcode != pcode)) {
			// This runs only after the new file is saved and before save updates the lastWritten
			// fields, so they still name the old file. The delete result is ignored.
			new File(dir, lastWrittenPcode + "_" + lastWrittenOid + ".meta").delete();
		}
		// escape turns the blob's newlines into '|' so the log entry stays on one line.
		Logger.println("InfraMeta", "WriteOk: " + target.getName()
			+ " blob=" + InfraMetaReader.escape(blob));
		return true;
	}

	private static void logFail(String reason) {
		// failCount is incremented only after doSave returns, so failCount + 1 is this attempt's
		// number; the first failure logs degraded-try-1.
		Logger.println("InfraMeta", 3600000,
			"WriteErr: state=" + (throttled ? "throttled" : "degraded-try-" + (failCount + 1))
				+ " " + reason);
	}

	private static void ensureShutdownHook() {
		if (shutdownHookRegistered) {
			return;
		}
		if (!ConfInfra.infra_meta_cleanup_shutdown_enabled) {
			return;
		}
		// Double-checked with the volatile flag so that concurrent first calls add only one hook.
		synchronized (InfraMetaWriter.class) {
			if (shutdownHookRegistered) {
				return;
			}
			try {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						cleanupOnShutdown();
					}
				});
				// Set only after addShutdownHook succeeds. On IllegalStateException the flag stays
				// false, so a later save tries to register again.
				shutdownHookRegistered = true;
				Logger.println("InfraMeta", "ShutdownHook: registered");
			} catch (IllegalStateException e) {
				// JVM shutdown 중. 무시.
			}
		}
	}

	static void cleanupOnShutdown() {
		if (!ConfInfra.infra_meta_cleanup_shutdown_enabled) {
			return;
		}
		if (lastWrittenOid == 0) {
			return;
		}
		try {
			// The path is built from the current write directory setting, which may differ from
			// the one used at write time.
			File f = new File(ConfInfra.infra_meta_write_dir,
				lastWrittenPcode + "_" + lastWrittenOid + ".meta");
			boolean deleted = f.delete();
			Logger.println("InfraMeta", "CleanupOnShutdown: deleted=" + deleted
				+ " " + f.getAbsolutePath());
		} catch (Throwable t) {
			// shutdown 경로 — 어떠한 예외도 무시.
		}
	}

	private static String buildBlob(SecurityMaster sm) {
		Configure conf = Configure.getInstance();
		StringBuffer b = new StringBuffer();
		b.append("pcode=").append(sm.PCODE).append('\n');
		b.append("oid=").append(sm.OID).append('\n');
		// The oname and container_id lines are left out when their values are null.
		if (sm.ONAME != null) {
			b.append("oname=").append(sm.ONAME).append('\n');
		}
		b.append("pid=").append(SysJMX.getProcessPID()).append('\n');
		b.append("okind=").append(conf.OKIND).append('\n');
		b.append("onode=").append(conf.ONODE).append('\n');
		b.append("type=java\n");
		b.append("agent_version=").append(Version.getVersion()).append('\n');
		if (KubeUtil.container_id != null) {
			b.append("container_id=").append(KubeUtil.container_id).append('\n');
		}
		// agent 기동 시각 (ms → ns)
		b.append("start_time_unix_nano=").append(SysJMX.getStartTime() * 1_000_000L).append('\n');
		return b.toString();
	}
}

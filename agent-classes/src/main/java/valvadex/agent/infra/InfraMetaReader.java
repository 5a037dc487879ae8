package valvadex.agent.infra;

import java.io.File;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.lang.H1;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;

/**
 * Host-local infra 메타데이터 reader.
 *
 *  - 입력 경로는 infra_meta_read_dir/infra.meta 단일 파일.
 *  - parse 성공 시 ConfInfra.infra_blob 을 갱신. AgentInfo.forceSend=true 는 blob 변경 시에만.
 *  - 파일 부재+이전 blob 있음 → 상태 롤백, blob="".
 *  - mtime 동일 또는 blob 동일 → no-op.
 *  - mtime 동일 / parse 실패 → in-memory skip gate. 매 tick WARN 폭주 방지.
 *  - 파일 32 KB 초과 → size-cap reject + WARN.
 */
public class InfraMetaReader {

	/** 파일 크기 상한 (bytes). 초과 시 reject. */
	private static final long MAX_INFRA_META_BYTES = 32768L;

	/**
	 * mtime of the last successfully parsed file; -1 means nothing parsed or the file was removed.
	 */
	private static long lastMtime = -1;
	/** parse 실패한 mtime 기록. 동일 mtime 재진입 시 skip gate 역할. */
	private static long lastFailedMtime = -1;
	/**
	 * Blob last published; null means none, which tells an absent file apart from one that was
	 * never there.
	 */
	private static String lastSentBlob = null;

	public static void load() {
		if (!ConfInfra.infra_meta_enabled) {
			return;
		}
		try {
			File dir = new File(ConfInfra.infra_meta_read_dir);
			File f = new File(dir, "infra.meta");

			if (f.exists() && f.canRead()) {
				long mtime = f.lastModified();
				// Unchanged mtime means the same file, so it is not re-read every tick.
				if (mtime == lastMtime) {
					if (ConfInfra.debug_infra_meta_enabled) {
						Logger.println("InfraMeta", "load unchanged: mtime=" + mtime);
					}
					return;
				}
				// Same mtime as a failed parse: the content is unchanged, so it is not re-parsed
				// and the failure WARN is not repeated.
				if (mtime == lastFailedMtime) {
					if (ConfInfra.debug_infra_meta_enabled) {
						Logger.println("InfraMeta", "load skip-prior-parse-fail: mtime=" + mtime);
					}
					return;
				}

				String blob = parseAndBuildBlob(f);
				if (blob == null) {
					lastFailedMtime = mtime;
					Logger.println("InfraMeta", 3600000, "ParseFail: invalid content at " + f.getAbsolutePath());
					return;
				}

				// mtime is recorded before the blob comparison so a touch with identical content
				// is not parsed again next tick.
				lastMtime = mtime;
				if (blob.equals(lastSentBlob)) {
					if (ConfInfra.debug_infra_meta_enabled) {
						Logger.println("InfraMeta", "load mtime-only: mtime=" + mtime);
					}
					return;
				}

				ConfInfra.infra_blob = blob;
				ConfInfra.infra_snapshot_valid = true;
				lastSentBlob = blob;
				// forceSend is raised only when the blob content actually changed.
				AgentInfo.forceSend = true;

				Logger.println("InfraMeta", "Changed: blob=" + blob);

			} else if (f.exists() && !f.canRead()) {
				// 권한 에러 가시화.
				Logger.println("InfraMeta", 3600000, "NoPerm: exists but unreadable: " + f.getAbsolutePath());

			} else if (lastSentBlob != null) {
				// 진짜 "파일 부재" 케이스만 blob 롤백. 권한 문제와 구분.
				lastMtime = -1;
				// Removal publishes an empty blob and invalidates the snapshot so the change is
				// sent.
				ConfInfra.infra_blob = "";
				ConfInfra.infra_snapshot_valid = false;
				lastSentBlob = null;
				AgentInfo.forceSend = true;
				Logger.println("InfraMeta", "Removed: " + f.getAbsolutePath());

			} else if (ConfInfra.debug_infra_meta_enabled) {
				Logger.println("InfraMeta", "load absent-still: " + f.getAbsolutePath());
			}
		} catch (Throwable t) {
			Logger.println("InfraMeta", 3600000, "TickErr: load error: " + t);
		}
	}

	/**
	 * 파일을 라인별 scan → key=value → 단일 공백 구분 blob 생성.
	 *  - 최소 oid 필드 필수 (부재/0 → 파싱 실패로 간주).
	 *  - 구분 규약: `key=value key=value ...` 단일 space.
	 *  - 파일 크기가 MAX_INFRA_META_BYTES 초과 시 null 반환 (size-cap reject).
	 * 실패 시 null 반환.
	 */
	private static String parseAndBuildBlob(File f) {
		// Size is checked before reading so an oversized file is never loaded into memory.
		long len = f.length();
		if (len > MAX_INFRA_META_BYTES) {
			Logger.println("InfraMeta", 3600000,
				"ParseFail: size-cap exceeded path=" + f.getAbsolutePath() + " size=" + len);
			return null;
		}
		final StringBuffer blob = new StringBuffer();
		final boolean[] sawOid = { false };
		FileUtil.scanLines(f, new H1<String>() {
			public void process(String line) {
				if (line == null) { return; }
				String s = line.trim();
				if (s.length() == 0 || s.startsWith("#")) { return; }
				int eq = s.indexOf('=');
				// Lines with no '=' or an empty key (eq == 0) are ignored.
				if (eq <= 0) { return; }
				String k = s.substring(0, eq).trim();
				String v = s.substring(eq + 1).trim();
				if ("oid".equals(k)) {
					// The oid line is kept in the blob even when its value is 0, but only a
					// nonzero oid makes the parse succeed.
					if (CastUtil.clong(v) != 0L) { sawOid[0] = true; }
				}
				// Pairs keep file order joined by single spaces. Example: lines "oid=5" and
				// "pid=9" become "oid=5 pid=9".
				if (blob.length() > 0) { blob.append(' '); }
				blob.append(k).append('=').append(v);
			}
		});
		if (!sawOid[0]) {
			return null;
		}
		return blob.toString();
	}

	/** \n → | 치환 (multiline value 방어). */
	static String escape(String s) {
		if (s == null) { return ""; }
		return s.replace('\n', '|');
	}
}

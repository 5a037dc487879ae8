package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.SystemUtil;

/**
 * valvadex.conf Infra meta 설정 모음.
 * <p>
 * 대상 키:
 *  - infra_meta_enabled                      : infra meta 기능 전체 on/off (기본 true)
 *  - infra_meta_read_dir                     : infra meta 를 읽는 디렉토리 (기본 OS 별 상이)
 *  - infra_meta_write_dir                    : APM 이 write 하는 디렉토리 (기본 OS 별 상이)
 *  - infra_meta_write_retry_interval_sec     : 쓰기 재시도 주기 (초, 기본 300)
 *  - infra_meta_cleanup_shutdown_enabled     : shutdown 시 cleanup 여부 (기본 false)
 *  - debug_infra_meta_enabled                : infra meta 디버그 로그 (기본 false)
 */
public class ConfInfra {

	/**
	 * Default directories end with a path separator, so callers can append file names directly.
	 */
	private static final String DEFAULT_READ_DIR_LINUX = "/var/run/valvadex/agent/infra/";
	private static final String DEFAULT_WRITE_DIR_LINUX = "/var/run/valvadex/agent/apm/";
	private static final String DEFAULT_READ_DIR_WINDOWS = "C:\\ProgramData\\WhaTap\\Agent\\run\\infra\\";
	private static final String DEFAULT_WRITE_DIR_WINDOWS = "C:\\ProgramData\\WhaTap\\Agent\\run\\apm\\";

	/** infra meta 기능 전체 on/off. */
	public static volatile boolean infra_meta_enabled = true;

	/** infra meta 를 읽는 디렉토리. 기본값은 OS(Linux/Windows)에 따라 다르다. */
	public static volatile String infra_meta_read_dir = resolveDefaultReadDir();

	/** APM 이 write 하는 디렉토리. 기본값은 OS(Linux/Windows)에 따라 다르다. */
	public static volatile String infra_meta_write_dir = resolveDefaultWriteDir();

	/** write 재시도 주기 (초). */
	public static volatile int infra_meta_write_retry_interval_sec = 300;

	/**
	 * shutdown 시 cleanup 할지 여부. 기본 false.
	 */
	public static volatile boolean infra_meta_cleanup_shutdown_enabled = false;

	/**
	 * infra snapshot 유효 여부.
	 */
	public static volatile boolean infra_snapshot_valid = false;

	/** 캐싱할 JSON 스트링. */
	public static volatile String infra_blob = null;

	/** infra meta 디버그 로그 on/off. */
	public static volatile boolean debug_infra_meta_enabled = false;

	public static void apply(Configure conf) {
		infra_meta_enabled = conf.getBoolean("infra_meta_enabled", true);
		// The OS default is resolved again on every apply(). A configured value replaces it
		// completely.
		infra_meta_read_dir = conf.getValue("infra_meta_read_dir", resolveDefaultReadDir());
		infra_meta_write_dir = conf.getValue("infra_meta_write_dir", resolveDefaultWriteDir());
		infra_meta_write_retry_interval_sec = conf.getInt("infra_meta_write_retry_interval_sec", 300);
		infra_meta_cleanup_shutdown_enabled = conf.getBoolean("infra_meta_cleanup_shutdown_enabled", false);
		debug_infra_meta_enabled = conf.getBoolean("debug_infra_meta_enabled", false);
	}

	/**
	 * Any OS other than Windows gets the Linux path.
	 */
	private static String resolveDefaultReadDir() {
		return SystemUtil.IS_WINDOWS ? DEFAULT_READ_DIR_WINDOWS : DEFAULT_READ_DIR_LINUX;
	}

	private static String resolveDefaultWriteDir() {
		return SystemUtil.IS_WINDOWS ? DEFAULT_WRITE_DIR_WINDOWS : DEFAULT_WRITE_DIR_LINUX;
	}
}

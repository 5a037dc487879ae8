package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;

/**
 * valvadex.conf 로깅 설정 모음.
 * <p>
 * 대상 키:
 *  - log_root             : 로그 디렉터리 루트
 *  - log_name             : 로그 파일 prefix (기본 valvadex)
 *  - log_rotation_enabled : 로그 rotation 사용 여부
 *  - log_keep_days        : rotation 보관 일수
 *  - log_ignore_set       : 무시할 로그 ID 집합 (쉼표 구분)
 *  - log_timezone         : 로그 시간 timezone
 *  - log_oname_enabled    : oname 로깅 on/off
 *  - heapdump_root        : heap dump 저장 디렉터리
 */
public class ConfLog {

    public static String log_root;
    static {
        // If valvadex.home is unset, logs go to "./logs" under the working directory.
        log_root = System.getProperty("valvadex.home", ".") + "/logs";
    }

    public static String log_name;
    static {
        log_name = "valvadex";
    }

    /** 로그 rotation 사용 전역 on/off. */
    public static boolean log_rotation_enabled;
    static {
        log_rotation_enabled = true;
    }

    /** oname 로깅 on/off. */
    public static boolean log_oname_enabled;
    static {
        log_oname_enabled = false;
    }

    /** 호출 위치 로깅 on/off. */
    public static boolean log_caller_enabled;
    static {
        log_caller_enabled = true;
    }

    /** 스레드 정보 로깅 on/off. */
    public static boolean log_thread_enabled;
    static {
        log_thread_enabled = true;
    }

    /** rotation 보관 일수. */
    public static int log_keep_days;
    static {
        log_keep_days = 7;
    }

    /** 무시할 로그 ID 집합. {@link #isIgnoreLog(String)} 로 조회. */
    private static StringLinkedSet log_ignore_set;
    static {
        log_ignore_set = new StringLinkedSet();
    }

    /** heap dump 저장 루트. 기본 {@code {valvadex.home}/dump}. */
    public static String heapdump_root;
    static {
        heapdump_root = System.getProperty("valvadex.home", ".") + "/dump";
    }

    /** 로그 시간 timezone. 값 예시: "GMT+09:00", "Asia/Seoul". */
    public static String log_timezone;
    static {
        // An empty string means no timezone was configured.
        log_timezone = "";
    }

    public static void apply(Configure conf) {
        log_root = conf.getValue("log_root", System.getProperty("valvadex.home", ".") + "/logs");
        log_name = conf.getValue("log_name", "valvadex");
        log_rotation_enabled = conf.getBoolean("log_rotation_enabled", true);
        log_keep_days = conf.getInt("log_keep_days", 7);
        // The set is replaced on every apply(). Being private, it is only queried through
        // isIgnoreLog.
        log_ignore_set = conf.getStringSet("log_ignore_set", null, ",");
        heapdump_root = conf.getValue("heapdump_root", System.getProperty("valvadex.home", ".") + "/dump");
        log_timezone = conf.getValue("log_timezone", "");
        log_oname_enabled = conf.getBoolean("log_oname_enabled", false);
        log_caller_enabled = conf.getBoolean("log_caller_enabled", true);
        log_thread_enabled = conf.getBoolean("log_thread_enabled", true);
    }

    /** log_ignore_set 조회. */
    public static boolean isIgnoreLog(String id) {
        // This assumes getStringSet returns a set even when the key is absent and the default is
        // null.
        return log_ignore_set.contains(id);
    }
}

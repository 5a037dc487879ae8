package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * valvadex.conf 중 debug_ 접두사 키들을 모아 관리하는 클래스.
 * <p>
 * 대상 키:
 *  - debug_dbc_stack_enabled      : DBC 스택 디버깅
 *  - debug_normalize_enabled      : 정규화 디버그
 *  - debug_event_enabled          : 이벤트 디버그 로그
 *  - debug_cpu_enabled            : CPU 덤프 디버그
 *  - debug_cpu_boot_start         : boot 시점에 즉시 덤프 트리거
 *  - debug_cpu_trigger            : CPU 덤프 트리거 조건
 *  - debug_cpu_interval           : CPU 덤프 간격 (ms, 기본 10000, 최소 1000 보정)
 *  - debug_cpu_dump_count         : CPU 덤프 횟수
 *  - debug_cpu_dump_thread_count  : 1회 덤프 최대 스레드 수
 *  - debug_datasource_lookup_enabled : DataSource lookup 디버그
 *  - debug_tx_exception           : 트랜잭션 예외 디버그
 *  - debug_urlnorm                : URL normalization 디버깅 (기본: debug_normalize_enabled)
 *  - debug_counterpack_enabled    : 카운터 팩 디버그
 *  - debug_counterpack_factor     : 카운터 팩 디버그 factor
 *  - debug_counterpack_recvtime   : 카운터 팩 수신 시간 (ms)
 *  - debug_async_thread_enabled   : async 스레드 디버그 로깅
 *  - debug_tx_count_enabled       : 트랜잭션 카운트 로깅
 *  - debug_hook_pstmt_set_enabled : PreparedStatement setter 디버그
 *  - debug_asm_frame_enabled      : ASM frame 디버그
 */
public class ConfDebug {

    public static boolean debug_cpu_enabled;
    static {
        debug_cpu_enabled = false;
    }

    public static boolean debug_cpu_boot_start;
    static {
        debug_cpu_boot_start = false;
    }

    public static int debug_cpu_interval;
    static {
        debug_cpu_interval = 10000;
    }

    public static int debug_cpu_trigger;
    static {
        debug_cpu_trigger = 0;
    }

    public static int debug_cpu_dump_count;
    static {
        debug_cpu_dump_count = 10;
    }

    public static int debug_cpu_dump_thread_count;
    static {
        debug_cpu_dump_thread_count = 5;
    }

    public static boolean debug_dbc_stack_enabled;

    public static boolean debug_normalize_enabled;
    public static boolean debug_event_enabled;

    public static boolean debug_datasource_lookup_enabled;
    public static boolean debug_tx_exception;

    /**
     * This field has no static default, so it stays false until apply() derives it from
     * debug_normalize_enabled.
     */
    public static boolean debug_urlnorm;
    static {
        debug_dbc_stack_enabled = false;
        debug_normalize_enabled = false;
        debug_event_enabled = false;
        debug_datasource_lookup_enabled = true;
        debug_tx_exception = false;
    }

    public static boolean debug_counterpack_enabled;
    public static int debug_counterpack_factor;
    public static long debug_counterpack_recvtime;
    static {
        debug_counterpack_enabled = true;
        debug_counterpack_factor = 3;
        debug_counterpack_recvtime = 9000;
    }

    public static boolean debug_async_thread_enabled;
    public static boolean debug_tx_count_enabled;
    public static boolean debug_hook_pstmt_set_enabled;
    public static boolean debug_asm_frame_enabled;
    static {
        debug_async_thread_enabled = false;
        debug_tx_count_enabled = false;
        debug_hook_pstmt_set_enabled = false;
        debug_asm_frame_enabled = false;
    }

    public static void apply(Configure conf) {
        debug_dbc_stack_enabled = conf.getBoolean("debug_dbc_stack_enabled", false);
        debug_normalize_enabled = conf.getBoolean("debug_normalize_enabled", false);
        debug_event_enabled = conf.getBoolean("debug_event_enabled", false);

        debug_cpu_enabled = conf.getBoolean("debug_cpu_enabled", false);
        debug_cpu_boot_start = conf.getBoolean("debug_cpu_boot_start", false);
        // The fallback is the current value, not a constant, so a previously applied trigger
        // survives a reload that removes the key.
        debug_cpu_trigger = conf.getInt("debug_cpu_trigger", debug_cpu_trigger);
        debug_cpu_interval = conf.getInt("debug_cpu_interval", 10000);
        // The interval is clamped to at least 1000 ms. For example, a configured 200 becomes 1000.
        if (debug_cpu_interval < 1000) {
            debug_cpu_interval = 1000;
        }
        debug_cpu_dump_count = conf.getInt("debug_cpu_dump_count", 10);
        debug_cpu_dump_thread_count = conf.getInt("debug_cpu_dump_thread_count", 5);

        debug_datasource_lookup_enabled = conf.getBoolean("debug_datasource_lookup_enabled", true);
        debug_tx_exception = conf.getBoolean("debug_tx_exception", false);
        // When debug_urlnorm is unset, it follows debug_normalize_enabled, which must be read
        // first.
        debug_urlnorm = conf.getBoolean("debug_urlnorm", debug_normalize_enabled);

        debug_counterpack_enabled = conf.getBoolean("debug_counterpack_enabled", true);
        debug_counterpack_factor = conf.getInt("debug_counterpack_factor", 3);
        debug_counterpack_recvtime = conf.getLong("debug_counterpack_recvtime", 9000);

        debug_async_thread_enabled = conf.getBoolean("debug_async_thread_enabled", false);
        debug_tx_count_enabled = conf.getBoolean("debug_tx_count_enabled", false);
        debug_hook_pstmt_set_enabled = conf.getBoolean("debug_hook_pstmt_set_enabled", false);
        debug_asm_frame_enabled = conf.getBoolean("debug_asm_frame_enabled", false);
    }
}

package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * valvadex.conf apdex 설정 모음
 * <p>
 * 대상 키:
 *  - apdex_time       : 기본 APDEX satisfied 임계값 (ms)
 *  - apdex_time4      : APDEX tolerated 임계값 (ms) — 기본값 4 × satisfied
 *  - debug_apdex_enabled : APDEX 디버그 로깅
 */
public class ConfApdex {

    /**
     * APDEX satisfied 임계값 (ms). 기본 1200 ms.
     */
    public static int apdex_time_t;
    static {
        apdex_time_t = 1200;
    }

    /** APDEX tolerated 임계값 (ms). 기본은 4 × apdex_time. */
    public static int apdex_time_4t;
    static {
        apdex_time_4t = 4 * apdex_time_t;
    }

    /** APDEX 디버그 로깅 (debug_apdex_enabled 키로 제어). */
    public static boolean debug_apdex_enabled;
    static {
        debug_apdex_enabled = false;
    }

    public static void apply(Configure conf) {
        apdex_time_t = conf.getInt("apdex_time", 1200);
        // The tolerated threshold is computed after apdex_time is read. For example,
        // apdex_time=500 without apdex_time4 gives 2000.
        apdex_time_4t = conf.getInt("apdex_time4", 4 * apdex_time_t);
        debug_apdex_enabled = conf.getBoolean("debug_apdex_enabled", false);
    }
}

package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * valvadex.conf 진단 주기 덤프 모음.
 * <p>
 * 대상 키:
 *  - diagnosis_enabled         : 진단 주기 덤프 활성화
 *  - diagnosis_interval        : 진단 주기 (ms, 기본 60000, 최소 1000 보정)
 *  - diagnosis_thread_dump_enabled : Thread dump 포함 여부
 *  - diagnosis_thread_dump_count   : Thread dump 수집 한도 (기본 10000)
 *  - diagnosis_dir             : 진단 덤프 디렉터리 (기본: {valvadex.home}/diagnosis)
 */
public class ConfDiagnosis {

    public static boolean diagnosis_enabled;
    public static long diagnosis_interval;
    public static boolean diagnosis_thread_dump_enabled;
    public static int diagnosis_thread_dump_count;
    public static String diagnosis_dir;

    static {
        diagnosis_enabled = false;
        diagnosis_interval = 60000;
        diagnosis_thread_dump_enabled = true;
        diagnosis_thread_dump_count = 10000;
        // If the system property valvadex.home is unset, the default is "./diagnosis" relative to
        // the working directory.
        diagnosis_dir = System.getProperty("valvadex.home", ".") + "/diagnosis";
    }

    public static void apply(Configure conf) {
        diagnosis_enabled = conf.getBoolean("diagnosis_enabled", false);
        diagnosis_interval = conf.getLong("diagnosis_interval", 60000);
        // The interval is clamped to at least 1000 ms. Negative or zero values also become 1000.
        if (diagnosis_interval < 1000) {
            diagnosis_interval = 1000;
        }
        diagnosis_thread_dump_enabled = conf.getBoolean("diagnosis_thread_dump_enabled", true);
        diagnosis_thread_dump_count = conf.getInt("diagnosis_thread_dump_count", 10000);
        diagnosis_dir = conf.getValue("diagnosis_dir", System.getProperty("valvadex.home", ".") + "/diagnosis");
    }
}

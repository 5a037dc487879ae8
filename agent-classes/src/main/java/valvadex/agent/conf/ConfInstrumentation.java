package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.SystemUtil;

/**
 * valvadex.conf instrumentation 관련 설정 모음.
 * <p>
 * 대상 키:
 *  - instrumentation_rmi_enabled          : RMI 서버 자동 계측 (기본 false)
 *  - instrumentation_rmi_capture_param_enabled : RMI 인자 추출 (기본 false)
 *  - debug_instrumentation_rmi_enabled    : RMI 계측 디버그 로그
 *  - instrumentation_executor_enabled     : Executor/ForkJoin/Scheduler Task Wrapping (기본 false)
 *  - debug_instrumentation_executor_enabled : Executor 계측 디버그 로그
 *  - instrumentation_executor_exclude_classes : 계측 제외할 executor 클래스 목록 (쉼표 구분)
 */
public class ConfInstrumentation {

    public static boolean instrumentation_rmi_enabled;
    public static boolean instrumentation_rmi_capture_param_enabled;
    public static boolean debug_instrumentation_rmi_enabled;
    static {
        instrumentation_rmi_enabled = false;
        instrumentation_rmi_capture_param_enabled = false;
        debug_instrumentation_rmi_enabled = false;
    }

    /** Executor Task Wrapping 전체 on/off. */
    public static boolean instrumentation_executor_enabled;
    /** ThreadPoolExecutor 계측. */
    public static boolean instrumentation_executor_threadpool_enabled;
    /** ScheduledExecutorService 계측. */
    public static boolean instrumentation_executor_scheduled_enabled;
    /** ForkJoinPool 계측. */
    public static boolean instrumentation_executor_forkjoin_enabled;
    /** Executor 자동 계측 디버그 로그. */
    public static boolean debug_instrumentation_executor_enabled;
    /**
     * 계측 제외할 executor 클래스명 목록. 쉼표 구분.
     * 예: "com.mycompany.offmetrics,io.netty.util."
     */
    public static String instrumentation_executor_exclude_classes;
    static {
        instrumentation_executor_enabled = false;
        instrumentation_executor_threadpool_enabled = true;
        instrumentation_executor_scheduled_enabled = true;
        instrumentation_executor_forkjoin_enabled = true;
        debug_instrumentation_executor_enabled = false;
        instrumentation_executor_exclude_classes = "";
    }

    /** Java 21 Virtual Thread 자동 계측. JDK 21 미만이면 항상 false. */
    public static boolean instrumentation_virtualthread_enabled;
    /** Virtual Thread 계측 디버그 로그. */
    public static boolean debug_instrumentation_virtualthread_enabled;
    static {
        instrumentation_virtualthread_enabled = false;
        debug_instrumentation_virtualthread_enabled = false;
    }

    /** Executor 계측 시 기본으로 제외할 Task 클래스 접두사 목록. */
    private static final String[] DEFAULT_EXCLUDE_TASK_PREFIXES = {
            "java.util.concurrent.ForkJoinTask",
            "java.util.TimerTask",
            "java.lang.VirtualThread",
            "sun.rmi.",
            "io.netty.",
            "io.grpc.netty.shaded.io.netty.",
            "org.apache.tomcat.",
            "org.eclipse.jetty.",
            "io.undertow.",
            "org.apache.kafka.",
            "okhttp3.",
            "com.squareup.okhttp.",
            "io.prestosql.jdbc.$internal.okhttp3.",
            "io.trino.jdbc.$internal.okhttp3.",
            "reactor.core.",
            "reactor.netty.",
            "io.reactivex.",
            "akka.",
            "org.apache.pekko.",
            "org.springframework.amqp.rabbit.listener.",
            "org.springframework.util.ConcurrentLruCache$",
            "org.springframework.scheduling.",
            "com.mysql.",
            "io.nats.",
            "org.hornetq.",
            "org.quartz.",
            "ratpack.exec.internal.",
            "zio.internal.",
            "org.graalvm."
    };
    /**
     * Holds the array joined with commas and no spaces, for example
     * "java.util.concurrent.ForkJoinTask,java.util.TimerTask,...". It is package-private so code
     * in the same package can compare against the built-in default.
     */
    static final String DEFAULT_EXCLUDE_TASK_PREFIXES_STR;
    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DEFAULT_EXCLUDE_TASK_PREFIXES.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(DEFAULT_EXCLUDE_TASK_PREFIXES[i]);
        }
        DEFAULT_EXCLUDE_TASK_PREFIXES_STR = sb.toString();
    }
    /**
     * 계측 대상에서 제외할 Task 클래스 FQCN 접두사 목록 (쉼표 구분).
     */
    public static String instrumentation_executor_exclude_task_prefixes;
    static {
        // This field must be assigned after the static block that builds the string, so it never
        // sees null.
        instrumentation_executor_exclude_task_prefixes = DEFAULT_EXCLUDE_TASK_PREFIXES_STR;
    }

    /** ClickHouse JDBC 계측. 기본 true. */
    public static boolean instrumentation_clickhouse_enabled;
    static {
        instrumentation_clickhouse_enabled = true;
    }

    /** Java 11+ JDK 네이티브 {@code java.net.http.HttpClient} 계측. 기본 true, Java &lt; 11 이면 항상 false. */
    public static boolean instrumentation_jdkhttpclient_enabled;
    /** JDK HttpClient 계측 디버그 로그. */
    public static boolean debug_instrumentation_jdkhttpclient_enabled;
    static {
        instrumentation_jdkhttpclient_enabled = true;
        debug_instrumentation_jdkhttpclient_enabled = false;
    }

    public static void apply(Configure conf) {
        instrumentation_rmi_enabled = conf.getBoolean("instrumentation_rmi_enabled", false);
        instrumentation_rmi_capture_param_enabled = conf.getBoolean("instrumentation_rmi_capture_param_enabled", false);
        debug_instrumentation_rmi_enabled = conf.getBoolean("debug_instrumentation_rmi_enabled", false);

        instrumentation_executor_enabled = conf.getBoolean("instrumentation_executor_enabled", false);
        instrumentation_executor_threadpool_enabled = conf.getBoolean("instrumentation_executor_threadpool_enabled",
                true);
        instrumentation_executor_scheduled_enabled = conf.getBoolean("instrumentation_executor_scheduled_enabled",
                true);
        instrumentation_executor_forkjoin_enabled = conf.getBoolean("instrumentation_executor_forkjoin_enabled",
                true);
        debug_instrumentation_executor_enabled = conf.getBoolean("debug_instrumentation_executor_enabled",
                false);
        instrumentation_executor_exclude_classes = conf.getValue("instrumentation_executor_exclude_classes", "");
        // A configured value replaces the whole built-in list rather than adding to it. Users who
        // want both must repeat the defaults.
        instrumentation_executor_exclude_task_prefixes = conf.getValue(
                "instrumentation_executor_exclude_task_prefixes",
                DEFAULT_EXCLUDE_TASK_PREFIXES_STR);

        // Virtual Thread 계측은 class major version 65(JDK 21) 이상에서만 활성
        instrumentation_virtualthread_enabled = conf.getBoolean("instrumentation_virtualthread_enabled", false)
                && SystemUtil.getMajorVersion() >= 65;
        debug_instrumentation_virtualthread_enabled = conf.getBoolean("debug_instrumentation_virtualthread_enabled",
                false);

        // ClickHouse JDBC 계측.
        instrumentation_clickhouse_enabled = conf.getBoolean("instrumentation_clickhouse_enabled", true);

        // JDK 네이티브 HttpClient 계측은 class major version 55(JDK 11) 이상에서만 활성
        instrumentation_jdkhttpclient_enabled = conf.getBoolean("instrumentation_jdkhttpclient_enabled", true)
                && SystemUtil.getMajorVersion() >= 55;
        debug_instrumentation_jdkhttpclient_enabled = conf.getBoolean("debug_instrumentation_jdkhttpclient_enabled",
                false);
    }
}

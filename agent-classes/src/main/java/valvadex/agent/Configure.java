/*
 * Holds the agent settings as public fields parsed from one merged Properties map, with typed
 * getters that fall back to a default on missing or malformed values. The single loading instance
 * comes from getInstance, whose constructor runs the first reload and then starts a daemon thread
 * that polls every three seconds for a changed file or base config. Each reload builds the map,
 * lets apply() set the fields of this class, runs every Conf class in a fixed order and ends with
 * the ConfObserver callbacks. The collector host list rotates on each getValvadexServerHost call
 * and survives reloads when unchanged.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInfra;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfProduct;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.HttpCallStatusErrorMode;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.lang.conf.ConfObserver;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.IntSet;
import valvadex.util.LongIntLinkedMap;
import valvadex.util.SocketAddr;
import valvadex.util.StrMatch;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent settings. ${valvadex.home}/valvadex.conf is merged over the remote base config
 * (BaseConfig) and under the system properties; a key equals the field name. Every load sets the
 * fields below, applies all Conf classes and then runs the ConfObserver callbacks. A daemon thread
 * reloads when the file or the base config changes.
 */
public class Configure {
	public static long PCODE;
	public static int OID;
	/** The pod name in k8s (env POD_NAME, set by the downward API), otherwise null. */
	public static String POD_NAME = StringUtil.trim(getenv("POD_NAME"));
	/** The collector session connects only once this is set (the boot or a tool sets it). */
	public static boolean TCP_SESSION_ALLOWED = false;
	/** Profiles block the producer instead of being dropped when the send queue is full. */
	public static boolean NO_DROP_PACK = false;

	/**
	 * Assigned by the constructor before its first reload, so any code reached from reload that
	 * calls getInstance on the same thread re-enters the monitor and receives this object instead
	 * of building a second one.
	 */
	private static Configure instance;

	/**
	 * The first call constructs with load true and ignores the new expression's value, because the
	 * constructor stores itself in instance; other threads block on the class lock until that
	 * whole first load, SecurityMaster init and watcher start have finished.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			new Configure(true);
		}
		return instance;
	}

	/**
	 * Replaced by a new Properties object on every reload rather than changed in place; besides
	 * the config keys it also holds every JVM system property.
	 */
	public Properties property = new Properties();

	// identity and naming
	public String OKIND_NAME = null;
	/**
	 * 0 when valvadex.okind is unset, otherwise HashUtil.hash of the name; set in apply().
	 */
	public int OKIND = 0;
	/**
	 * Read from the key valvadex.onode, not from a key named after the field.
	 */
	public String ONODE_NAME = null;
	public int ONODE = 0;
	/**
	 * Read from the key valvadex.micro.enabled, which differs from the field name.
	 */
	public boolean VALVADEX_MICRO_ENABLED = false;
	/**
	 * Read from the key accesskey; a package agent with a non-empty key of its own overrides it in
	 * apply().
	 */
	public String accessKey = null;
	public boolean micro_oname_namespace_enabled = true;
	public boolean micro_oname_port_enabled = false;
	public boolean kube_agent_connect_enabled = false;
	public String master_agent_host = null;
	public int master_agent_port = 6600;

	// network
	/** valvadex_server_host: one host or a comma list (see getValvadexServerHost). */
	private String[] server_hosts = { "127.0.0.1" };
	/**
	 * Position of the next host to hand out; kept across reloads while the host list is unchanged
	 * and reset to 0 when it changes.
	 */
	private int server_host_index = 0;
	public int valvadex_server_port = 6600;
	public int tcp_connection_timeout = 3000;
	public int cypher_level = 0;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	public int net_send_max_bytes = 5 * 1024 * 1024;
	public int net_send_queue1_size = 5000;
	public int net_send_queue2_size = 2000;
	public boolean time_sync_enabled = true;
	/**
	 * 300000 ms, five minutes.
	 */
	public long time_sync_interval_ms = 300000L;
	public boolean overflow_log_enabled = true;
	public boolean overflow_event_enabled = false;
	public int text_queue_size = 5000;
	public int text_reset = 0;
	public boolean text_zip_enabled = true;
	public boolean confbase_enabled = false;
	public String confbase_host = null;
	public String confbase_id = null;
	public int confbase_port = 6600;

	// global and control
	public boolean enabled = true;
	public boolean counter_enabled = true;
	public boolean custom_task_enabled = true;
	public boolean timecheck_print_enabled = false;
	public boolean counter_netstat_enabled = false;
	public int realtime_interval = 5000;
	public boolean transaction_enabled = true;
	public boolean debug_param_pack_enabled = false;
	public boolean debug_param_keepalive_pack_enabled = false;
	public boolean heapdump_enabled = true;
	public boolean view_class_detail_enabled = false;
	public boolean agent_env_jvm_enabled = true;
	public boolean agent_env_system_enabled = true;
	public StringSet agent_env_ignore_keys = new StringSet();
	public boolean agent_property_enabled = true;
	public int boot_redefine_size = 100;
	public boolean plugin_access_jarfiles = false;
	public String plugin_parent_class_prefix = "";
	public long plugin_reload_interval = 5000L;
	public long plugin_reload_wait = 0L;

	// app context
	public boolean app_context_enabled = false;
	public String app_context_parser = "";
	public String app_context_parser_jarname = "";
	public int app_context_parser_reset = 0;
	public int app_context_path_depth = 1;
	public StringLinkedSet app_context_path_set = new StringLinkedSet();
	public int vertx_context_path_depth = 1;
	public StringSet vertx_context_path_set = new StringSet();
	public boolean debug_vertx_context_enabled = false;

	// metering
	public boolean actx_meter_enabled = true;
	public boolean actx_meter_pkind_enabled = false;
	public boolean actx_origin_url_enabled = false;
	public boolean active_http_query_enabled = false;
	public int http_query_max_length = 200;
	public boolean tx_caller_meter_enabled = true;
	public boolean tx_caller_meter_pkind_enabled = false;
	public boolean hitview_enabled = true;
	public boolean tps_avg30_enabled = false;
	public boolean sql_dbc_meter_enabled = true;
	public boolean httpc_host_meter_enabled = true;
	public boolean metering_tagcount_enabled = false;
	public boolean debug_metering_tagcount_enabled = false;
	public boolean tagcount_subset_v1_enabled = true;
	public boolean tagcount_subset_v2_enabled = false;
	public boolean hitmap_status_mode_enabled = false;
	public IntSet hitmap_status_mode_error_set = new IntSet();
	public IntSet hitmap_status_mode_ignore_set = new IntSet();
	/**
	 * These two flags cache whether the sets are non-empty, recomputed on each apply(), so readers
	 * can skip the lookup when nothing is configured.
	 */
	public boolean _has_hitmap_status_mode_error_set = false;
	public boolean _has_hitmap_status_mode_ignore_set = false;

	// exceptions and alerts
	public boolean exception_enabled = true;
	public boolean exception_status_code_enable = false;
	public boolean error_snap_enabled = false;
	public int exception_alert_buffer_size = 256;
	public int exception_alert_stack_size = 10;
	/**
	 * 60000 ms is one minute; the reset time below, 3600000 ms, is one hour.
	 */
	public long exception_alert_silent_time = 60000L;
	public long exception_alert_ignore_reset_time = 3600000L;
	public boolean exception_alert_service_enabled = false;
	public boolean exception_alert_httpc_enabled = false;
	public boolean exception_alert_jdbc_enabled = false;
	public boolean exception_alert_jdbc_sql_enabled = true;
	public boolean exception_alert_jdbc_stack_enabled = true;
	/** Class names as String.hashCode(), the value the tracer compares. */
	public IntSet biz_exceptions = new IntSet();
	public IntSet ignore_exceptions = new IntSet();
	/** "Class:status,..." as class hashCode to statuses. */
	public IntKeyMap<IntSet> biz_exceptions_status = new IntKeyMap<IntSet>();
	/** "Class:txPattern,..." as class hashCode to transaction-name patterns. */
	public IntKeyMap<List<StrMatch>> ignore_exception_tx_pattern = new IntKeyMap<List<StrMatch>>();
	/** The tracer's answer per (exception, service) pair: 1 ignore, -1 keep, 0 unknown. */
	public LongIntLinkedMap ignoreExTxMap = new LongIntLinkedMap().setMax(10000);
	/**
	 * Each flag is true exactly when the matching set or map parsed in apply() has at least one
	 * entry.
	 */
	public boolean _enable_biz_exceptions = false;
	public boolean _enable_biz_exceptions_status = false;
	public boolean _enable_ignore_exceptions = false;
	public boolean _enable_ignore_exception_tx = false;
	public IntSet status_ignore = new IntSet();
	public IntSet status_alert_ignore = new IntSet();
	public IntSet httpc_status_ignore = new IntSet();
	public IntSet httpc_status_alert_ignore = new IntSet();
	/** "status:url,..." as status to URL hashes. */
	public IntKeyMap<IntSet> status_ignore_set = new IntKeyMap<IntSet>();
	public IntKeyMap<IntSet> status_alert_ignore_set = new IntKeyMap<IntSet>();
	public IntKeyMap<IntSet> httpc_status_url_alert_ignore_set = new IntKeyMap<IntSet>();
	public boolean _has_httpc_status_url_alert_ignore_set = false;
	public boolean httpc_status_error_enable = true;
	public int httpc_status_error_mode = HttpCallStatusErrorMode.HTTPC_STATUS_NORMAL;
	public String heap_event_action = "";
	public long heap_event_interval = 300000L;
	public int heap_event_percent = 90;
	public long recursive_event_interval = 300000L;
	public long auto_thread_kill_event_interval = 300000L;
	public int too_many_actx_alert_count = 100;
	public int too_many_actx_alert_msg_url_count = 3;
	public int too_many_actx_alert_over_time = 30000;
	public long too_many_actx_alert_silent_time = 300000L;
	public int long_active_alert_limit = 0;
	public long long_active_alert_interval = 60000L;
	public IntSet ignore_long_active = new IntSet();
	public boolean thread_dump_enabled = false;
	public float thread_dump_cpu = 0f;
	public long thread_dump_interval = 30000L;

	// trace
	public boolean trace_cpu_endpoint_enabled = true;
	public boolean trace_cpu_step_enabled = false;
	public boolean trace_malloc_endpoint_enabled = true;
	public boolean trace_malloc_step_enabled = false;
	public boolean trace_auto_transaction_enabled = false;
	public boolean trace_auto_transaction_backstack_enabled = false;
	public int trace_attach_link_max = 1000;
	public int trace_error_callstack_depth = 50;
	/**
	 * apply() parses this from a text value through ServiceNameMode.getMode, with "classmethod"
	 * when the key is missing.
	 */
	public int service_name_mode = ServiceNameMode.CLASS_METHOD;
	public int cap_string_length = 80;
	public int cap_string_cut_first_length = 0;
	public boolean cap_erase_ansi_enabled = false;
	public String trace_ignore_url_prefix = "";
	public IntSet trace_ignore_url_set = new IntSet();
	public boolean trace_auto_normalize_enabled = true;
	public boolean trace_auto_normalize_noneedset_clear_enabled = false;
	public String trace_auto_normalize_base_context = "";
	/**
	 * True when trace_auto_normalize_base_context is non-empty, computed in apply().
	 */
	public boolean _is_trace_auto_normalize_base_context = false;
	public String trace_normalize_urls = "";
	/**
	 * Starts as an empty array and keeps its object identity across reloads whenever the parsed
	 * list is element-wise equal (see same).
	 */
	public String[] trace_normalize_prefix = new String[0];
	public int trace_normalize_urls_reset = 0;
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = true;
	public String[] trace_httpc_normalize_prefix = new String[0];
	public String trace_httpc_normalize_urls = "";
	public boolean httpc_enabled = true;
	public boolean httpc_hostport_enabled = true;

	// jdbc
	public boolean jdbc_url_enabled = true;
	public boolean jdbc_edb_multi_url_enabled = false;
	public boolean trace_connection_native_enabled = true;
	public boolean trace_dbc_append_classname_enabled = false;
	public boolean trace_dbc_close_enabled = false;
	public boolean trace_dbc_hash_method_enabled = false;
	public boolean trace_stmt_wrap_enabled = true;
	public boolean trace_pstmt_wrap_enabled = true;
	public boolean trace_cstmt_wrap_enabled = true;
	public boolean trace_rs_wrap_enabled = true;
	public boolean trace2_dbc_leak_enabled = false;
	public boolean trace2_dbc_leak_fullstack_enabled = false;
	public int sql_dbc_hash_max = 1000;
	public int cache_pstmt_size = 1000;
	public StringSet dbpool_ignore_method = new StringSet();

	/**
	 * DEF_STATIC_CONTENTS is a compile-time constant, so this initializer can use it although it
	 * is declared on the next line; apply() overwrites the set from the key
	 * web_static_content_extensions.
	 */
	private StringSet static_contents = toStringSet(DEF_STATIC_CONTENTS);
	private static final String DEF_STATIC_CONTENTS = "js,htm,html,gif,png,jpg,jpeg,css,swf,ico,svg,woff,woff2,ttf,map";

	/**
	 * Resolved once by getPropertyFile; a later change to the valvadex.config system property has
	 * no effect on which file is read.
	 */
	private File propertyFile;
	/**
	 * Starts at -1 so it matches no real timestamp; File.lastModified gives 0 for a missing file,
	 * so a missing file is recorded as 0 and the watcher does not reload it again and again.
	 */
	private long last_load_time = -1;
	/**
	 * The BaseConfig.filetime seen at the last reload; a different value makes the watcher reload.
	 */
	private long last_base_filetime = 0;
	/**
	 * Volatile so waitForInit on other threads sees the write made at the end of the constructor.
	 */
	private volatile boolean inited = false;

	/**
	 * @param load false builds an instance with the defaults only (PrintConf); true is the one
	 *             instance: it loads, applies, starts SecurityMaster and the file watcher.
	 */
	public Configure(boolean load) {
		// An instance built with load false keeps the field initializer defaults, does not become
		// the shared instance and starts no thread.
		if (load == false)
			return;
		// Set before reload so code reached from the Conf classes and observers that calls
		// getInstance gets this object.
		instance = this;
		reload();
		SecurityMaster.getInstance().init();
		// Set only after the first reload and SecurityMaster init, so callers of waitForInit see
		// loaded fields.
		inited = true;
		// Runs forever; a reload is triggered when the file timestamp or the base config time
		// differs from what the last reload recorded, which also picks up text written by
		// saveText.
		Thread t = new Thread("ValvaDex-Configure") {
			public void run() {
				while (true) {
					// Sleeping first means the first check comes three seconds after the initial
					// load.
					ThreadUtil.sleep(3000);
					try {
						File f = getPropertyFile();
						// Any difference counts, not only a newer time, so a deleted file
						// (lastModified 0) or a file restored with an older timestamp also
						// reloads.
						if (f.lastModified() != last_load_time || BaseConfig.filetime != last_base_filetime)
							reload();
					} catch (Throwable e) {
						// A failing check or reload is logged and the loop goes on to the next
						// tick.
						Logger.println("CONF-WATCH", 60, "configure watcher", e);
					}
				}
			}
		};
		// Daemon, so this endless loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Polls every 100 ms until the constructor of the loading instance has finished.
	 */
	public void waitForInit() {
		while (inited == false)
			ThreadUtil.sleep(100);
	}

	public static String getHomeDir() {
		// Without -Dvalvadex.home the working directory is used.
		return System.getProperty("valvadex.home", ".");
	}

	public static boolean isJava5() {
		// A prefix test on java.version: "1.5.0_22" gives true, "1.8.0_301" false, and a missing
		// property reads as "" and gives false.
		return System.getProperty("java.version", "").startsWith("1.5");
	}

	/** ${valvadex.home}/valvadex.conf, or the file named by -Dvalvadex.config. */
	public File getPropertyFile() {
		// Lazily fixed on first use; -Dvalvadex.config names the file directly, otherwise
		// valvadex.conf under the home directory.
		if (propertyFile == null) {
			String s = System.getProperty("valvadex.config");
			propertyFile = s != null ? new File(s) : new File(getHomeDir(), "valvadex.conf");
		}
		return propertyFile;
	}

	/** Loads the file again and applies it; it runs the observers too. */
	public synchronized void reload() {
		File file = getPropertyFile();
		// Timestamps are recorded before the file is read, so a write landing during the read
		// leaves a newer time on disk and the watcher reloads once more on its next tick.
		last_load_time = file.lastModified();
		last_base_filetime = BaseConfig.filetime;
		Properties temp = load(file);
		// Values from ContainerConf replace those of the file for the same key.
		temp.putAll(ContainerConf.read());
		temp = BaseConfig.create(temp);
		Properties merged = new Properties();
		merged.putAll(temp);
		// System properties go in last and win over every other source: enabled=false in the file
		// with -Denabled=true gives true.
		merged.putAll(System.getProperties());
		// Built fully before being published, so getters never see a half-merged map.
		property = merged;

		ConfLog.apply(this);
		apply();
		// ConfHook reads the merged property only after apply() has set this class's own fields.
		ConfHook.apply(this);
		ConfTrace.apply(this);
		ConfPool.apply(this);
		ConfActiveStack.apply(this);
		ConfAgentTags.apply(this);
		ConfApdex.apply(this);
		ConfCollection.apply(this);
		ConfDBC.apply(this);
		ConfDebug.apply(this);
		ConfDiagnosis.apply(this);
		ConfDiskUsage.apply(this);
		ConfInfra.apply(this);
		ConfInstrumentation.apply(this);
		ConfLogSink.apply(this);
		ConfMTrace.apply(this);
		ConfMethodStat.apply(this);
		ConfOpenMx.apply(this);
		ConfPIIMask.apply(this);
		ConfPerfX.apply(this);
		ConfProduct.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfVersion.apply(this);
		ReqLogConf.apply(this);
		// Last: its mule loader overrides ConfHook switches and adds to trace_ignore_url_set.
		ConfWeaving.apply(this);
		// load returns an empty map for an unreadable file, so every field then keeps its default
		// and the log line says so.
		Logger.println("CONF-LOAD", "loaded " + file + (file.canRead() ? "" : " (missing, defaults)"));
		// Observers run after every Conf class has applied, so a callback sees the complete new
		// state.
		ConfObserver.run();
	}

	/**
	 * Every field is assigned again with the same default as its initializer, so removing a key
	 * from the file reverts that field to its default on the next reload.
	 */
	private void apply() {
		OKIND_NAME = getValue("valvadex.okind", null);
		// A missing valvadex.okind gives 0 rather than a hash, so 0 means no kind configured.
		OKIND = OKIND_NAME == null ? 0 : HashUtil.hash(OKIND_NAME);
		ONODE_NAME = getValue("valvadex.onode", null);
		ONODE = ONODE_NAME == null ? 0 : HashUtil.hash(ONODE_NAME);
		VALVADEX_MICRO_ENABLED = getBoolean("valvadex.micro.enabled", false);
		accessKey = getValue("accesskey", null);
		micro_oname_namespace_enabled = getBoolean("micro_oname_namespace_enabled", true);
		micro_oname_port_enabled = getBoolean("micro_oname_port_enabled", false);
		kube_agent_connect_enabled = getBoolean("kube_agent_connect_enabled", false);
		master_agent_host = getValue("master_agent_host", null);
		master_agent_port = getInt("master_agent_port", 6600);

		// The comma list is split into trimmed, non-empty tokens: "a, b,,c" gives a, b and c.
		String[] hosts = toArray(getValue("valvadex_server_host", "127.0.0.1"));
		int port = getInt("valvadex_server_port", 6600);
		// A package agent replaces the access key when its own is non-empty and reduces the host
		// list to the single host and port PkgConfig returns, given the first configured host and
		// the port as input.
		if (PkgConfig.isPkgAgent()) {
			String key = PkgConfig.getAccessKey();
			if (StringUtil.isNotEmpty(key))
				accessKey = key;
			SocketAddr addr = PkgConfig.getServerSocketAddr(hosts.length > 0 ? hosts[0] : "127.0.0.1", port);
			hosts = new String[] { addr.host };
			port = addr.port;
		}
		// A value such as " , " yields no tokens, so the list would be empty and falls back to
		// localhost.
		if (hosts.length == 0)
			hosts = new String[] { "127.0.0.1" };
		// Arrays.equals compares element by element; an unchanged list keeps server_host_index so
		// rotation continues, a changed one restarts at its first host.
		if (!java.util.Arrays.equals(hosts, server_hosts)) {
			server_hosts = hosts;
			server_host_index = 0;
		}
		valvadex_server_port = port;
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		cypher_level = getInt("cypher_level", 0);
		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		net_send_queue1_size = getInt("net_send_queue1_size", 5000);
		net_send_queue2_size = getInt("net_send_queue2_size", 2000);
		time_sync_enabled = getBoolean("time_sync_enabled", true);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 300000L);
		overflow_log_enabled = getBoolean("overflow_log_enabled", true);
		overflow_event_enabled = getBoolean("overflow_event_enabled", false);
		text_queue_size = getInt("text_queue_size", 5000);
		text_reset = getInt("text_reset", 0);
		text_zip_enabled = getBoolean("text_zip_enabled", true);
		confbase_enabled = getBoolean("confbase_enabled", false);
		confbase_host = getValue("confbase_host", null);
		confbase_id = getValue("confbase_id", null);
		confbase_port = getInt("confbase_port", 6600);

		enabled = getBoolean("enabled", true);
		counter_enabled = getBoolean("counter_enabled", true);
		custom_task_enabled = getBoolean("custom_task_enabled", true);
		timecheck_print_enabled = getBoolean("timecheck_print_enabled", false);
		counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
		realtime_interval = getInt("realtime_interval", 5000);
		transaction_enabled = getBoolean("transaction_enabled", true);
		debug_param_pack_enabled = getBoolean("debug_param_pack_enabled", false);
		debug_param_keepalive_pack_enabled = getBoolean("debug_param_keepalive_pack_enabled", false);
		heapdump_enabled = getBoolean("heapdump_enabled", true);
		view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		agent_env_jvm_enabled = getBoolean("agent_env_jvm_enabled", true);
		agent_env_system_enabled = getBoolean("agent_env_system_enabled", true);
		// The whole value is lowercased before it is split, so the ignore keys are stored in lower
		// case.
		agent_env_ignore_keys = toStringSet(StringUtil.toLower(getValue("agent_env_ignore_keys", "")));
		agent_property_enabled = getBoolean("agent_property_enabled", true);
		boot_redefine_size = getInt("boot_redefine_size", 100);
		plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);
		plugin_parent_class_prefix = getValue("plugin_parent_class_prefix", "");
		plugin_reload_interval = getLong("plugin_reload_interval", 5000L);
		plugin_reload_wait = getLong("plugin_reload_wait", 0L);

		app_context_enabled = getBoolean("app_context_enabled", false);
		app_context_parser = getValue("app_context_parser", "");
		app_context_parser_jarname = getValue("app_context_parser_jarname", "");
		app_context_parser_reset = getInt("app_context_parser_reset", 0);
		app_context_path_depth = getInt("app_context_path_depth", 1);
		// Parsed into a StringLinkedSet through getStringSet, while the vertx set just below is a
		// StringSet built by the private toStringSet.
		app_context_path_set = getStringSet("app_context_path_set", "", ",");
		vertx_context_path_depth = getInt("vertx_context_path_depth", 1);
		vertx_context_path_set = toStringSet(getValue("vertx_context_path_set", ""));
		debug_vertx_context_enabled = getBoolean("debug_vertx_context_enabled", false);

		actx_meter_enabled = getBoolean("actx_meter_enabled", true);
		actx_meter_pkind_enabled = getBoolean("actx_meter_pkind_enabled", false);
		actx_origin_url_enabled = getBoolean("actx_origin_url_enabled", false);
		active_http_query_enabled = getBoolean("active_http_query_enabled", false);
		http_query_max_length = getInt("http_query_max_length", 200);
		tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", true);
		tx_caller_meter_pkind_enabled = getBoolean("tx_caller_meter_pkind_enabled", false);
		hitview_enabled = getBoolean("hitview_enabled", true);
		tps_avg30_enabled = getBoolean("tps_avg30_enabled", false);
		sql_dbc_meter_enabled = getBoolean("sql_dbc_meter_enabled", true);
		httpc_host_meter_enabled = getBoolean("httpc_host_meter_enabled", true);
		metering_tagcount_enabled = getBoolean("metering_tagcount_enabled", false);
		debug_metering_tagcount_enabled = getBoolean("debug_metering_tagcount_enabled", false);
		tagcount_subset_v1_enabled = getBoolean("tagcount_subset_v1_enabled", true);
		tagcount_subset_v2_enabled = getBoolean("tagcount_subset_v2_enabled", false);
		hitmap_status_mode_enabled = getBoolean("hitmap_status_mode_enabled", false);
		hitmap_status_mode_error_set = getIntSet("hitmap_status_mode_error_set", "", ",");
		hitmap_status_mode_ignore_set = getIntSet("hitmap_status_mode_ignore_set", "", ",");
		// Recomputed here because the sets are replaced by new objects on each apply().
		_has_hitmap_status_mode_error_set = hitmap_status_mode_error_set.size() > 0;
		_has_hitmap_status_mode_ignore_set = hitmap_status_mode_ignore_set.size() > 0;

		exception_enabled = getBoolean("exception_enabled", true);
		exception_status_code_enable = getBoolean("exception_status_code_enable", false);
		error_snap_enabled = getBoolean("error_snap_enabled", false);
		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 256);
		exception_alert_stack_size = getInt("exception_alert_stack_size", 10);
		exception_alert_silent_time = getLong("exception_alert_silent_time", 60000L);
		exception_alert_ignore_reset_time = getLong("exception_alert_ignore_reset_time", 3600000L);
		exception_alert_service_enabled = getBoolean("exception_alert_service_enabled", false);
		exception_alert_httpc_enabled = getBoolean("exception_alert_httpc_enabled", false);
		exception_alert_jdbc_enabled = getBoolean("exception_alert_jdbc_enabled", false);
		exception_alert_jdbc_sql_enabled = getBoolean("exception_alert_jdbc_sql_enabled", true);
		exception_alert_jdbc_stack_enabled = getBoolean("exception_alert_jdbc_stack_enabled", true);
		// These two use String.hashCode of each class name, unlike the HashUtil.hash used by the
		// URL sets.
		biz_exceptions = toHashCodeSet(getValue("biz_exceptions", ""));
		ignore_exceptions = toHashCodeSet(getValue("ignore_exceptions", ""));
		// With leftClass true each "Class:status" entry maps the class name's hashCode to the
		// statuses, e.g. "java.io.IOException:500".
		biz_exceptions_status = toIntSetMap(getValue("biz_exceptions_status", ""), true);
		ignore_exception_tx_pattern = toPatternMap(getValue("ignore_exception_tx_pattern", ""));
		// The cached per-pair answers were made from the previous pattern map, so they are dropped
		// whenever the patterns are parsed again.
		ignoreExTxMap.clear();
		_enable_biz_exceptions = biz_exceptions.size() > 0;
		_enable_biz_exceptions_status = biz_exceptions_status.size() > 0;
		_enable_ignore_exceptions = ignore_exceptions.size() > 0;
		_enable_ignore_exception_tx = ignore_exception_tx_pattern.size() > 0;
		status_ignore = getIntSet("status_ignore", "", ",");
		status_alert_ignore = getIntSet("status_alert_ignore", "", ",");
		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");
		httpc_status_alert_ignore = getIntSet("httpc_status_alert_ignore", "", ",");
		// With leftClass false "404:/health" maps key 404 to HashUtil.hash("/health"); repeated
		// statuses merge into one set.
		status_ignore_set = toIntSetMap(getValue("status_ignore_set", ""), false);
		status_alert_ignore_set = toIntSetMap(getValue("status_alert_ignore_set", ""), false);
		httpc_status_url_alert_ignore_set = toIntSetMap(getValue("httpc_status_url_alert_ignore_set", ""), false);
		_has_httpc_status_url_alert_ignore_set = httpc_status_url_alert_ignore_set.size() > 0;
		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		httpc_status_error_mode = getInt("httpc_status_error_mode", HttpCallStatusErrorMode.HTTPC_STATUS_NORMAL);
		heap_event_action = getValue("heap_event_action", "");
		heap_event_interval = getLong("heap_event_interval", 300000L);
		heap_event_percent = getInt("heap_event_percent", 90);
		recursive_event_interval = getLong("recursive_event_interval", 300000L);
		auto_thread_kill_event_interval = getLong("auto_thread_kill_event_interval", 300000L);
		too_many_actx_alert_count = getInt("too_many_actx_alert_count", 100);
		too_many_actx_alert_msg_url_count = getInt("too_many_actx_alert_msg_url_count", 3);
		too_many_actx_alert_over_time = getInt("too_many_actx_alert_over_time", 30000);
		too_many_actx_alert_silent_time = getLong("too_many_actx_alert_silent_time", 300000L);
		long_active_alert_limit = getInt("long_active_alert_limit", 0);
		long_active_alert_interval = getLong("long_active_alert_interval", 60000L);
		// Tokens are stored as HashUtil.hash values, not as text.
		ignore_long_active = getStringHashSet("ignore_long_active", "", ",");
		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_cpu = getFloat("thread_dump_cpu", 0f);
		thread_dump_interval = getLong("thread_dump_interval", 30000L);

		trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", true);
		trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", false);
		trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", true);
		trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false);
		trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
		trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", false);
		trace_attach_link_max = getInt("trace_attach_link_max", 1000);
		trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);
		service_name_mode = ServiceNameMode.getMode(getValue("service_name_mode", "classmethod"));
		cap_string_length = getInt("cap_string_length", 80);
		cap_string_cut_first_length = getInt("cap_string_cut_first_length", 0);
		cap_erase_ansi_enabled = getBoolean("cap_erase_ansi_enabled", false);
		trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
		trace_ignore_url_set = getStringHashSet("trace_ignore_url_set", "", ",");
		trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", true);
		trace_auto_normalize_noneedset_clear_enabled = getBoolean("trace_auto_normalize_noneedset_clear_enabled", false);
		trace_auto_normalize_base_context = getValue("trace_auto_normalize_base_context", "");
		_is_trace_auto_normalize_base_context = StringUtil.isNotEmpty(trace_auto_normalize_base_context);
		// Callers compare these by reference, so an unchanged value keeps its object.
		trace_normalize_urls = same(trace_normalize_urls, getValue("trace_normalize_urls", ""));
		trace_normalize_prefix = same(trace_normalize_prefix, toArray(getValue("trace_normalize_prefix", "")));
		trace_normalize_urls_reset = getInt("trace_normalize_urls_reset", 0);
		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);
		trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", true);
		trace_httpc_normalize_prefix = same(trace_httpc_normalize_prefix, toArray(getValue("trace_httpc_normalize_prefix", "")));
		trace_httpc_normalize_urls = same(trace_httpc_normalize_urls, getValue("trace_httpc_normalize_urls", ""));
		httpc_enabled = getBoolean("httpc_enabled", true);
		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", true);

		jdbc_url_enabled = getBoolean("jdbc_url_enabled", true);
		jdbc_edb_multi_url_enabled = getBoolean("jdbc_edb_multi_url_enabled", false);
		trace_connection_native_enabled = getBoolean("trace_connection_native_enabled", true);
		trace_dbc_append_classname_enabled = getBoolean("trace_dbc_append_classname_enabled", false);
		trace_dbc_close_enabled = getBoolean("trace_dbc_close_enabled", false);
		trace_dbc_hash_method_enabled = getBoolean("trace_dbc_hash_method_enabled", false);
		trace_stmt_wrap_enabled = getBoolean("trace_stmt_wrap_enabled", true);
		trace_pstmt_wrap_enabled = getBoolean("trace_pstmt_wrap_enabled", true);
		trace_cstmt_wrap_enabled = getBoolean("trace_cstmt_wrap_enabled", true);
		trace_rs_wrap_enabled = getBoolean("trace_rs_wrap_enabled", true);
		trace2_dbc_leak_enabled = getBoolean("trace2_dbc_leak_enabled", false);
		trace2_dbc_leak_fullstack_enabled = getBoolean("trace2_dbc_leak_fullstack_enabled", false);
		sql_dbc_hash_max = getInt("sql_dbc_hash_max", 1000);
		cache_pstmt_size = getInt("cache_pstmt_size", 1000);
		dbpool_ignore_method = toStringSet(getValue("dbpool_ignore_method", ""));
		// Read from web_static_content_extensions; a missing key gives the built-in list again.
		static_contents = toStringSet(getValue("web_static_content_extensions", DEF_STATIC_CONTENTS));
	}

	/** The collector host; with a comma list, each call gives the next one, so a reconnect fails over. */
	public synchronized String getValvadexServerHost() {
		// Runs under the same monitor as reload, so apply() cannot swap the list between reading
		// the host and moving the index.
		String[] hosts = server_hosts;
		String h = hosts[server_host_index % hosts.length];
		// With hosts a, b and c and index 0, successive calls give a, b, c, a; the modulo keeps
		// the index inside the array.
		server_host_index = (server_host_index + 1) % hosts.length;
		return h;
	}

	public boolean isStaticContents(String ext) {
		// Only the argument is lowercased before the lookup; a null ext throws
		// NullPointerException.
		return static_contents.contains(ext.toLowerCase());
	}

	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	public String getValue(String key, String def) {
		// The default is trimmed too and is returned when the key is absent.
		return StringUtil.trim(property.getProperty(key, def));
	}

	public boolean hasKey(String key) {
		// Checks the merged map, so JVM system properties such as java.version count as present
		// keys.
		return property.containsKey(key);
	}

	public boolean hasNotKey(String key) {
		return !hasKey(key);
	}

	/** "true"/"false" in any case; anything else gives def. */
	public boolean getBoolean(String key, boolean def) {
		// "TRUE" gives true, "False" false, and "yes", "1" or a missing key give def.
		String v = getValue(key);
		if ("true".equalsIgnoreCase(v))
			return true;
		if ("false".equalsIgnoreCase(v))
			return false;
		return def;
	}

	/** A missing or malformed number gives def. */
	public int getInt(String key, int def) {
		// "5000" parses, "5k" or a number above Integer.MAX_VALUE throws NumberFormatException and
		// gives def, and a missing key gives def without parsing.
		try {
			String v = getValue(key);
			return v == null ? def : Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	/** As getInt, raised to at least min. */
	public int getInt(String key, int def, int min) {
		// getInt(key, 10, 1) with value "0" gives 1; a malformed value gives max(def, min).
		return Math.max(getInt(key, def), min);
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			// Like getInt: a missing key or a value Long.parseLong rejects gives def.
			return v == null ? def : Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	public float getFloat(String key, float def) {
		try {
			String v = getValue(key);
			// Float.parseFloat also accepts forms such as "NaN" or "1e2", which pass through as
			// values.
			return v == null ? def : Float.parseFloat(v);
		} catch (Exception e) {
			return def;
		}
	}

	public char getChar(String key, char def) {
		String v = getValue(key);
		// Only the first character is used: "abc" gives 'a'; an empty value gives def.
		return StringUtil.isEmpty(v) ? def : v.charAt(0);
	}

	/** The trimmed, non-empty tokens of the value; never null, also when def is null. */
	public StringLinkedSet getStringSet(String key, String def, String deli) {
		// The key's value, or def when absent, is split by deli through toStringSet.
		return toStringSet(getValue(key, def), deli);
	}

	public StringLinkedSet toStringSet(String value, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		// Each token is trimmed and empty ones are dropped, so "a, ,b" gives a and b.
		for (String s : StringUtil.tokenizer(value, deli)) {
			s = s.trim();
			if (s.length() > 0)
				set.put(s);
		}
		return set;
	}

	/** The numbers of the list; malformed tokens are skipped. */
	public IntSet getIntSet(String key, String def, String deli) {
		IntSet set = new IntSet();
		// "404, x, 500" gives 404 and 500 and logs one line for x; the other tokens are still
		// kept.
		for (String s : getStringSet(key, def, deli).getArray()) {
			try {
				set.put(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				Logger.println("CONF-NUM", 60, "bad number in " + key + ": " + s);
			}
		}
		return set;
	}

	/** HashUtil.hash of each token. */
	public IntSet getStringHashSet(String key, String def, String deli) {
		IntSet set = new IntSet();
		// Equal tokens hash to the same int and collapse into one entry.
		for (String s : getStringSet(key, def, deli).getArray())
			set.put(HashUtil.hash(s));
		return set;
	}

	public StrMatch[] getStrMatchArray(String key, String def, String deli) {
		// One StrMatch is built per token of the list.
		String[] a = getStringSet(key, def, deli).getArray();
		StrMatch[] out = new StrMatch[a.length];
		for (int i = 0; i < a.length; i++)
			out[i] = new StrMatch(a[i]);
		return out;
	}

	public String loadText() {
		// Reads the property file as UTF-8 text.
		return FileUtil.load(getPropertyFile(), "UTF-8");
	}

	/** Writes the file; the watcher then applies it. */
	public boolean saveText(String text) {
		try {
			// Success is reported only when FileUtil.save returns 0; any exception, including an
			// unknown charset, gives false.
			return FileUtil.save(getPropertyFile(), text.getBytes("UTF-8")) == 0;
		} catch (Exception e) {
			return false;
		}
	}

	private StringSet toStringSet(String value) {
		// A StringSet of the comma list's trimmed, non-empty tokens.
		StringSet set = new StringSet();
		for (String s : toStringSet(value, ",").getArray())
			set.put(s);
		return set;
	}

	private IntSet toHashCodeSet(String value) {
		IntSet set = new IntSet();
		// Keys by String.hashCode, the value the biz and ignore exception sets are compared
		// against.
		for (String s : toStringSet(value, ",").getArray())
			set.put(s.hashCode());
		return set;
	}

	/** Splits each "left:right" entry of a comma list at its first ':'. */
	private List<String[]> pairs(String value) {
		List<String[]> out = new ArrayList<String[]>();
		for (String s : toStringSet(value, ",").getArray()) {
			// The split is at the first ':', so "a:b:c" gives "a" and "b:c".
			int x = s.indexOf(':');
			// Both sides must be non-empty: ":404" (x is 0), "Foo:" (x is the last index) and
			// "Foo" (x is -1) are logged and skipped.
			if (x > 0 && x < s.length() - 1)
				out.add(new String[] { s.substring(0, x).trim(), s.substring(x + 1).trim() });
			else
				Logger.println("CONF-PAIR", 60, "bad entry (left:right): " + s);
		}
		return out;
	}

	/** "status:url" to status => URL hashes, or with leftClass "Class:status" to class hashCode => statuses. */
	private IntKeyMap<IntSet> toIntSetMap(String value, boolean leftClass) {
		IntKeyMap<IntSet> map = new IntKeyMap<IntSet>();
		for (String[] p : pairs(value)) {
			try {
				// leftClass true parses the right side as the number; leftClass false parses the
				// left side and hashes the right.
				int k = leftClass ? p[0].hashCode() : Integer.parseInt(p[0]);
				int v = leftClass ? Integer.parseInt(p[1]) : HashUtil.hash(p[1]);
				// Entries sharing a key collect into one set: "404:/a,404:/b" gives key 404 with
				// both URL hashes.
				IntSet set = map.get(k);
				if (set == null)
					map.put(k, set = new IntSet());
				set.put(v);
			} catch (NumberFormatException e) {
				// Only the bad pair is dropped; the pairs before and after it stay in the map.
				Logger.println("CONF-PAIR", 60, "bad number in " + p[0] + ":" + p[1]);
			}
		}
		return map;
	}

	private IntKeyMap<List<StrMatch>> toPatternMap(String value) {
		IntKeyMap<List<StrMatch>> map = new IntKeyMap<List<StrMatch>>();
		for (String[] p : pairs(value)) {
			// "com.x.MyEx:/api/a,com.x.MyEx:/api/b" gives one list under the hashCode of
			// com.x.MyEx holding two StrMatch entries.
			int k = p[0].hashCode();
			List<StrMatch> list = map.get(k);
			if (list == null)
				map.put(k, list = new ArrayList<StrMatch>());
			list.add(new StrMatch(p[1]));
		}
		return map;
	}

	private String[] toArray(String value) {
		// The trimmed, non-empty tokens of a comma list as an array.
		return toStringSet(value, ",").getArray();
	}

	private static String same(String old, String v) {
		// Equal text returns the old reference so readers comparing by reference see no change; a
		// null old never equals v, so v is returned.
		return v.equals(old) ? old : v;
	}

	private static String[] same(String[] old, String[] v) {
		// Arrays.equals compares element-wise and treats two empty arrays as equal, so the old
		// empty array is kept.
		return java.util.Arrays.equals(old, v) ? old : v;
	}

	/** The keys of a UTF-8 properties file (also container.conf); empty when it is missing or unreadable. */
	static Properties load(File file) {
		Properties p = new Properties();
		// A missing or unreadable file gives an empty map, not an error.
		if (file.canRead() == false)
			return p;
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			p.load(in);
		} catch (Exception e) {
			// Keys parsed before the failure remain in p and are returned with it.
			Logger.println("CONF-READ", "cannot read " + file + " " + e);
		} finally {
			FileUtil.close(in);
		}
		return p;
	}

	private static String getenv(String name) {
		try {
			// A failure such as a SecurityException becomes null, so the POD_NAME static
			// initializer cannot break loading of this class.
			return System.getenv(name);
		} catch (Throwable t) {
			return null;
		}
	}
}

/*
 * Holds the transaction-trace settings as static fields that apply refreshes from a Configure.
 * Most fields take the same default as their initializer. List settings are split from comma text
 * into arrays or sets, and a few values are normalized so that an empty setting becomes null. The
 * position word lists also keep a hash of their text. trace_basetime is the one field that apply
 * may leave unchanged, which happens when auto_trace_basetime is on.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringSet;

/**
 * Transaction tracing: what a profile records, when it is sent and how profiles are batched.
 */
public class ConfTrace {
	/** The collecting mode a new background or child TraceContext starts with. */
	public static int _trace_collecting_mode = 0;
	public static boolean trace_send_enabled = true;
	/** After a service sent one profile, faster runs are dropped (see auto_trace_basetime). */
	public static int trace_basetime = 0;
	public static boolean auto_trace_basetime = false;
	public static boolean trace_concern_error_enabled = true;
	public static boolean trace_service_background_error_only_enabled = false;
	public static boolean trace_background_empty_profile_enabled = false;
	public static boolean trace_header_only_enabled = false;
	/**
	 * Sampling is off by default. trace_sampling_tps, 100 by default, is read whether or not
	 * sampling is enabled.
	 */
	public static boolean trace_sampling_enabled = false;
	public static int trace_sampling_tps = 100;
	public static boolean debug_trace_sampling = false;

	/**
	 * Batching limits: a queue size of 5000, a buffer cap of 1024 * 1024 = 1048576, a minimum size
	 * of 1024 and two waits of 1000. The waits are longs and are read with getLong.
	 */
	public static boolean trace_zip_enabled = true;
	public static int trace_zip_queue_size = 5000;
	public static int trace_zip_max_buffer_size = 1024 * 1024;
	public static int trace_zip_min_size = 1024;
	public static long trace_zip_max_wait_time = 1000L;
	public static long trace_zip_max_wait2_time = 1000L;
	public static boolean debug_trace_zip_enabled = false;
	/** 0 logs every batch. */
	public static long debug_trace_zip_interval = 0L;
	public static int trace_txsplit_queue_size = 2000;

	public static boolean trace_javax_servlet_enabled = true;
	public static boolean trace_jakarta_servlet_enabled = true;
	public static boolean trace_jdkhttpclient_enabled = true;
	public static boolean debug_jdkhttpclient_enabled = false;
	/**
	 * Read as a plain string with "default" as its fallback.
	 */
	public static String httpc_driver_name = "default";
	public static boolean trace_origin_url_enabled = false;
	public static boolean trace_origin_httpc_enabled = false;
	public static boolean trace_remote_ip6_enabled = false;
	public static boolean trace_http_parameter_enabled = false;
	/** null dumps every service; otherwise the service name must contain it. */
	public static String trace_http_parameter_url_prefix = null;
	/** null dumps every parameter. */
	public static String[] trace_http_parameter_keys = null;
	/**
	 * The array initializer and the comma string passed in apply list the same four types, and
	 * they must be kept in step so that behavior before and after apply matches.
	 */
	public static boolean trace_http_body_enabled = false;
	public static String[] trace_http_body_content_types = { "application/json", "application/xml", "text/*",
			"application/x-www-form-urlencoded" };
	public static boolean trace_http_request_body_step_enabled = false;
	public static boolean trace_http_response_body_step_enabled = false;
	public static boolean trace_http_response_header_step_enabled = false;
	public static boolean debug_http_body_enabled = false;
	/**
	 * Starts empty. apply builds a new set and assigns it only after the set is filled.
	 */
	public static StringSet trace_rmi_header_ignore_keys = new StringSet();

	/**
	 * SQL parameter capture starts off, while SQL exception and error-code tracing start on.
	 */
	public static boolean trace_sql_param_enabled = false;
	public static boolean trace_sql_exception_enabled = true;
	public static boolean trace_sql_errorcode_enabled = true;
	/**
	 * Both code sets start empty, so no SQL error code is ignored until codes are configured.
	 */
	public static IntSet ignore_sql_error_code_set = new IntSet();
	public static IntSet ignore_sql_caller_error_code_set = new IntSet();
	/**
	 * An empty array rather than null, so a loop over it runs zero times before anything is
	 * configured.
	 */
	public static String[] ignore_sql_caller_class_prefixes = new String[0];
	public static boolean debug_sql_ignore_caller = false;
	public static String trace_sql_detached_suffix = "";
	/**
	 * Three separate limits, each 10000 by default and each read with getInt.
	 */
	public static int trace_error_sql_time_max = 10000;
	public static int trace_error_jdbc_fetch_max = 10000;
	public static int trace_error_httpc_time_max = 10000;

	/**
	 * The exception-overwrite and create-exception switches all start false.
	 * trace_create_exception_depth, 10 by default, is read even while they are off.
	 */
	public static boolean trace_exception_overwrite_enabled = false;
	public static boolean trace_exception_handler_overwrite_enabled = false;
	public static boolean trace_create_exception_enabled = false;
	public static boolean trace_create_exception_stack = false;
	public static int trace_create_exception_depth = 10;
	/**
	 * txtext_error_length defaults to 200.
	 */
	public static boolean txtext_error_enabled = true;
	public static int txtext_error_length = 200;
	public static boolean txtext_txname_enabled = true;

	/**
	 * The thread, resource, stack and safe-name switches all start false, so each extra detail is
	 * turned on only when it is configured.
	 */
	public static boolean trace_thread_id_enabled = false;
	public static boolean trace_thread_name_enabled = false;
	public static boolean trace_thread_start_enabled = false;
	public static boolean trace_method_resource_enabled = false;
	public static boolean trace_httpc_resource_enabled = false;
	public static boolean trace_cap_return_user_enabled = false;
	public static boolean trace_from_stack_enabled = false;
	public static boolean trace_newname_safe_enabled = false;
	public static int trace_reactor_count = 100;
	/**
	 * The two Spring async switches are the only ones in this group that start true.
	 */
	public static boolean trace_spring_async_annotation_activetx_list_enabled = true;
	public static boolean trace_spring_async_annotation_activetx_counter_enabled = true;

	/** Words that, found in an SQL, URL or method name, attach the call position to the step. */
	public static String[] trace_position_sql = new String[0];
	/**
	 * Like trace_position_sql, these start as empty arrays.
	 */
	public static String[] trace_position_httpc = new String[0];
	public static String[] trace_position_method = new String[0];
	/** Hashes of the three values above; a change resets the position caches. */
	public static int _trace_position_sql_hash = 0;
	public static int _trace_position_httpc_hash = 0;
	public static int _trace_position_method_hash = 0;
	/**
	 * trace_position_count defaults to 100 and trace_position_depth to 15.
	 */
	public static int trace_position_count = 100;
	public static int trace_position_depth = 15;

	/**
	 * Reads keys in field order. auto_trace_basetime is the one exception to plain copying,
	 * because it controls whether trace_basetime is read at all.
	 */
	public static void apply(Configure conf) {
		_trace_collecting_mode = conf.getInt("_trace_collecting_mode", 0);
		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		// Must be read before trace_basetime. While auto is on, the field keeps whatever it holds,
		// so a reload does not undo the counter task's value. Turning auto off makes the next
		// apply set it back to the configured value, or to 0.
		auto_trace_basetime = conf.getBoolean("auto_trace_basetime", false);
		// While auto is on, the counter task sets the base time.
		if (auto_trace_basetime == false)
			trace_basetime = conf.getInt("trace_basetime", 0);
		trace_concern_error_enabled = conf.getBoolean("trace_concern_error_enabled", true);
		trace_service_background_error_only_enabled = conf.getBoolean("trace_service_background_error_only_enabled", false);
		trace_background_empty_profile_enabled = conf.getBoolean("trace_background_empty_profile_enabled", false);
		trace_header_only_enabled = conf.getBoolean("trace_header_only_enabled", false);
		trace_sampling_enabled = conf.getBoolean("trace_sampling_enabled", false);
		trace_sampling_tps = conf.getInt("trace_sampling_tps", 100);
		debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);

		trace_zip_enabled = conf.getBoolean("trace_zip_enabled", true);
		trace_zip_queue_size = conf.getInt("trace_zip_queue_size", 5000);
		trace_zip_max_buffer_size = conf.getInt("trace_zip_max_buffer_size", 1024 * 1024);
		trace_zip_min_size = conf.getInt("trace_zip_min_size", 1024);
		trace_zip_max_wait_time = conf.getLong("trace_zip_max_wait_time", 1000L);
		trace_zip_max_wait2_time = conf.getLong("trace_zip_max_wait2_time", 1000L);
		debug_trace_zip_enabled = conf.getBoolean("debug_trace_zip_enabled", false);
		debug_trace_zip_interval = conf.getLong("debug_trace_zip_interval", 0L);
		trace_txsplit_queue_size = conf.getInt("trace_txsplit_queue_size", 2000);

		trace_javax_servlet_enabled = conf.getBoolean("trace_javax_servlet_enabled", true);
		trace_jakarta_servlet_enabled = conf.getBoolean("trace_jakarta_servlet_enabled", true);
		trace_jdkhttpclient_enabled = conf.getBoolean("trace_jdkhttpclient_enabled", true);
		debug_jdkhttpclient_enabled = conf.getBoolean("debug_jdkhttpclient_enabled", false);
		httpc_driver_name = conf.getValue("httpc_driver_name", "default");
		trace_origin_url_enabled = conf.getBoolean("trace_origin_url_enabled", false);
		trace_origin_httpc_enabled = conf.getBoolean("trace_origin_httpc_enabled", false);
		trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);
		trace_http_parameter_enabled = conf.getBoolean("trace_http_parameter_enabled", false);
		// emptyToNull turns a configured empty value into null, so setting
		// trace_http_parameter_url_prefix to nothing behaves as if the key were absent.
		trace_http_parameter_url_prefix = emptyToNull(conf.getValue("trace_http_parameter_url_prefix", null));
		// An empty result becomes null rather than a zero-length array, which matches the field's
		// meaning of null. Configuring no keys therefore dumps every parameter.
		String[] keys = conf.getStringSet("trace_http_parameter_keys", null, ",").getArray();
		trace_http_parameter_keys = keys.length == 0 ? null : keys;
		trace_http_body_enabled = conf.getBoolean("trace_http_body_enabled", false);
		trace_http_body_content_types = conf.getStringSet("trace_http_body_content_types",
				"application/json,application/xml,text/*,application/x-www-form-urlencoded", ",").getArray();
		trace_http_request_body_step_enabled = conf.getBoolean("trace_http_request_body_step_enabled", false);
		trace_http_response_body_step_enabled = conf.getBoolean("trace_http_response_body_step_enabled", false);
		trace_http_response_header_step_enabled = conf.getBoolean("trace_http_response_header_step_enabled", false);
		debug_http_body_enabled = conf.getBoolean("debug_http_body_enabled", false);
		// Filled into a local set first and then assigned, so a reader never sees the field half
		// filled or with old and new keys mixed.
		StringSet rmi = new StringSet();
		for (String k : conf.getStringSet("trace_rmi_header_ignore_keys", "", ",").getArray())
			rmi.put(k);
		trace_rmi_header_ignore_keys = rmi;

		trace_sql_param_enabled = conf.getBoolean("trace_sql_param_enabled", false);
		trace_sql_exception_enabled = conf.getBoolean("trace_sql_exception_enabled", true);
		trace_sql_errorcode_enabled = conf.getBoolean("trace_sql_errorcode_enabled", true);
		// Both sets default to empty text, so after apply no error code is ignored unless it is
		// listed.
		ignore_sql_error_code_set = conf.getIntSet("ignore_sql_error_code_set", "", ",");
		ignore_sql_caller_error_code_set = conf.getIntSet("ignore_sql_caller_error_code_set", "", ",");
		ignore_sql_caller_class_prefixes = conf.getStringSet("ignore_sql_caller_class_prefixes", "", ",").getArray();
		debug_sql_ignore_caller = conf.getBoolean("debug_sql_ignore_caller", false);
		trace_sql_detached_suffix = conf.getValue("trace_sql_detached_suffix", "");
		trace_error_sql_time_max = conf.getInt("trace_error_sql_time_max", 10000);
		trace_error_jdbc_fetch_max = conf.getInt("trace_error_jdbc_fetch_max", 10000);
		trace_error_httpc_time_max = conf.getInt("trace_error_httpc_time_max", 10000);

		trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", false);
		trace_exception_handler_overwrite_enabled = conf.getBoolean("trace_exception_handler_overwrite_enabled", false);
		trace_create_exception_enabled = conf.getBoolean("trace_create_exception_enabled", false);
		trace_create_exception_stack = conf.getBoolean("trace_create_exception_stack", false);
		trace_create_exception_depth = conf.getInt("trace_create_exception_depth", 10);
		txtext_error_enabled = conf.getBoolean("txtext_error_enabled", true);
		txtext_error_length = conf.getInt("txtext_error_length", 200);
		txtext_txname_enabled = conf.getBoolean("txtext_txname_enabled", true);

		trace_thread_id_enabled = conf.getBoolean("trace_thread_id_enabled", false);
		trace_thread_name_enabled = conf.getBoolean("trace_thread_name_enabled", false);
		trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
		trace_method_resource_enabled = conf.getBoolean("trace_method_resource_enabled", false);
		trace_httpc_resource_enabled = conf.getBoolean("trace_httpc_resource_enabled", false);
		trace_cap_return_user_enabled = conf.getBoolean("trace_cap_return_user_enabled", false);
		trace_from_stack_enabled = conf.getBoolean("trace_from_stack_enabled", false);
		trace_newname_safe_enabled = conf.getBoolean("trace_newname_safe_enabled", false);
		trace_reactor_count = conf.getInt("trace_reactor_count", 100);
		trace_spring_async_annotation_activetx_list_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_list_enabled", true);
		trace_spring_async_annotation_activetx_counter_enabled = conf.getBoolean("trace_spring_async_annotation_activetx_counter_enabled", true);

		// The raw text is read once and then used for both the split array and the hash, so the
		// two always come from the same value.
		String sql = conf.getValue("trace_position_sql", "");
		String httpc = conf.getValue("trace_position_httpc", "");
		String method = conf.getValue("trace_position_method", "");
		trace_position_sql = conf.toStringSet(sql, ",").getArray();
		trace_position_httpc = conf.toStringSet(httpc, ",").getArray();
		trace_position_method = conf.toStringSet(method, ",").getArray();
		// Hashes the raw text, not the split array, so the hash follows the text exactly as it was
		// written.
		_trace_position_sql_hash = HashUtil.hash(sql);
		_trace_position_httpc_hash = HashUtil.hash(httpc);
		_trace_position_method_hash = HashUtil.hash(method);
		trace_position_count = conf.getInt("trace_position_count", 100);
		trace_position_depth = conf.getInt("trace_position_depth", 15);
	}

	/**
	 * Only null and the zero-length string map to null. A value of whitespace such as " " is kept
	 * as it is.
	 */
	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}
}

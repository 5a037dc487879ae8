/*
 * Holds the agent's hooking settings as static fields so that other code reads them without a
 * lookup, and apply copies each one in from a Configure. Each field's initializer matches the
 * default that apply passes, so code that reads a field before any apply sees the same value as
 * code that reads it after a load where the key is absent. apply sets every field by assignment;
 * it never adds to or clears the existing arrays and sets. The two isIgnore methods read the
 * prefix array and the ignored-class set that apply last assigned.
 */
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;

/**
 * Which classes and methods the transformer hooks. The pattern strings are comma lists parsed by
 * HookingSet when each ASM is built.
 */
public class ConfHook {
	/**
	 * These pattern, super and interface settings are kept as the raw configured text; apply does
	 * not parse them, so a bad entry shows up only when the list is parsed later, not during
	 * apply.
	 */
	public static boolean hook_methods_enabled = true;
	public static String hook_method_patterns = "";
	public static String hook_method_supers = "";
	public static String hook_method_interfaces = "";
	public static String hook_method_ignore_class_patterns = "";
	/**
	 * Access filters: with the defaults only the public switch is true, and the protected, private
	 * and none switches start false.
	 */
	public static boolean hook_method_access_public_enabled = true;
	public static boolean hook_method_access_protected_enabled = false;
	public static boolean hook_method_access_private_enabled = false;
	public static boolean hook_method_access_none_enabled = false;
	/** Method-name prefixes never hooked (accessors by default). */
	private static String[] hook_method_ignore_prefixes = { "get", "set" };
	/** Classes (internal names) never hooked. */
	private static HashSet<String> hook_method_ignore_classes = new HashSet<String>();

	/**
	 * Like the hook_method lists above, these error, mlog, component, helper and async strings
	 * stay as configured text and default to empty.
	 */
	public static String hook_method_error_patterns = "";
	public static String hook_method_error_supers = "";
	public static String hook_method_error_interfaces = "";
	public static String hook_mlog_patterns = "";
	public static String hook_mlog_supers = "";
	public static String hook_mlog_interfaces = "";
	public static String hook_component = "";
	public static String hook_trace_helper_patterns = "";
	public static String hook_async_runnable_point = "";
	/** The methods whose calls listed in hook_async_runnable_point get their task traced as a child transaction. */
	public static String hook_async_patterns = "";
	/**
	 * Both start false, unlike most switches here, so these hooks run only when they are
	 * configured on.
	 */
	public static boolean hook_reactor_methods_enabled = false;
	public static boolean hook_thread_start_enabled = false;

	public static boolean hook_serivce_enabled = true;
	public static String hook_tx_name_patterns = "";
	public static String hook_tx_name_supers = "";
	public static String hook_tx_name_interfaces = "";
	/** 0 class, 1 method, 2 first string argument; 10 and above also append the return value. */
	public static int hook_tx_name_mode = 0;
	public static boolean hook_tx_name_simple_enabled = false;

	public static String hook_exception_handler = "";
	/**
	 * Starts empty, so every lookup made before the first apply finds nothing; apply replaces it
	 * with a set that HookingSet.getHookingClassSet builds from the comma text.
	 */
	public static HashSet<String> hook_exception_classes = new HashSet<String>();

	public static boolean _enable_emb_httpc = true;
	public static boolean hook_http_default_enabled = true;
	/** 0 class, 1 method, 2 first string argument. */
	public static int hook_httpc_default_name_mode = 0;

	/**
	 * The DB and Oracle switches all default to true except hook_jdbc_pstmt_none_sql_enabled,
	 * which starts false; the *_classes and *_patterns strings next to them stay raw text.
	 */
	public static boolean hook_dbopen_enabled = true;
	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_db_native_enabled = true;
	public static boolean hook_drivermanager_enabled = true;
	public static boolean hook_connection_open_default_enabled = true;
	public static String hook_connection_open_patterns = "";
	public static boolean hook_jdbc_stmt_default_enabled = true;
	public static String hook_jdbc_stmt_classes = "";
	public static boolean hook_jdbc_pstmt_default_enabled = true;
	public static String hook_jdbc_pstmt_classes = "";
	public static String hook_jdbc_pstmt_nofield_classes = "";
	public static boolean hook_jdbc_pstmt_none_sql_enabled = false;
	public static boolean hook_jdbc_rs_default_enabled = true;
	public static String hook_jdbc_rs_classes = "";
	public static boolean hook_oracle_stmt_enabled = true;
	public static boolean hook_oracle_pstmt_enabled = true;
	public static boolean hook_oracle_cstmt_enabled = true;
	public static boolean hook_oracle_rs_enabled = true;
	public static boolean sqlparam_field_enabled = true;

	public static boolean hooklog_logback_enabled = true;
	public static boolean hooklog_log4j_enabled = true;
	public static boolean hooklog_tomcat_enabled = true;
	public static boolean hooklog_logger_util_enabled = true;
	public static String hooklog_custom_methods = "";

	/**
	 * Reads every setting from conf, each with the same default as its field initializer, so a key
	 * left out of the configuration resets its field on each reload. Fields are set one after
	 * another, so a reader running at the same time may see some values new and others still old.
	 */
	public static void apply(Configure conf) {
		hook_methods_enabled = conf.getBoolean("hook_methods_enabled", true);
		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_supers = conf.getValue("hook_method_supers", "");
		hook_method_interfaces = conf.getValue("hook_method_interfaces", "");
		hook_method_ignore_class_patterns = conf.getValue("hook_method_ignore_class_patterns", "");
		hook_method_access_public_enabled = conf.getBoolean("hook_method_access_public_enabled", true);
		hook_method_access_protected_enabled = conf.getBoolean("hook_method_access_protected_enabled", false);
		hook_method_access_private_enabled = conf.getBoolean("hook_method_access_private_enabled", false);
		hook_method_access_none_enabled = conf.getBoolean("hook_method_access_none_enabled", false);
		// The default "get,set" mirrors the initializer. The split array replaces the old one
		// whole, and isIgnoreMethodPrefix picks it up on its next call.
		hook_method_ignore_prefixes = conf.getStringSet("hook_method_ignore_prefixes", "get,set", ",").getArray();
		// Rebuilt from the comma text on every apply, so a class removed from the setting stops
		// being ignored after the next reload.
		hook_method_ignore_classes = HookingSet.getHookingClassSet(conf.getValue("hook_method_ignore_classes", ""));

		hook_method_error_patterns = conf.getValue("hook_method_error_patterns", "");
		hook_method_error_supers = conf.getValue("hook_method_error_supers", "");
		hook_method_error_interfaces = conf.getValue("hook_method_error_interfaces", "");
		hook_mlog_patterns = conf.getValue("hook_mlog_patterns", "");
		hook_mlog_supers = conf.getValue("hook_mlog_supers", "");
		hook_mlog_interfaces = conf.getValue("hook_mlog_interfaces", "");
		hook_component = conf.getValue("hook_component", "");
		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_async_runnable_point = conf.getValue("hook_async_runnable_point", "");
		hook_async_patterns = conf.getValue("hook_async_patterns", "");
		hook_reactor_methods_enabled = conf.getBoolean("hook_reactor_methods_enabled", false);
		hook_thread_start_enabled = conf.getBoolean("hook_thread_start_enabled", false);

		hook_serivce_enabled = conf.getBoolean("hook_serivce_enabled", true);
		hook_tx_name_patterns = conf.getValue("hook_tx_name_patterns", "");
		hook_tx_name_supers = conf.getValue("hook_tx_name_supers", "");
		hook_tx_name_interfaces = conf.getValue("hook_tx_name_interfaces", "");
		// An absent key gives mode 0, which per the field comment names by class.
		hook_tx_name_mode = conf.getInt("hook_tx_name_mode", 0);
		hook_tx_name_simple_enabled = conf.getBoolean("hook_tx_name_simple_enabled", false);

		hook_exception_handler = conf.getValue("hook_exception_handler", "");
		hook_exception_classes = HookingSet.getHookingClassSet(conf.getValue("hook_exception_classes", ""));

		_enable_emb_httpc = conf.getBoolean("_enable_emb_httpc", true);
		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
		// An absent key gives 0, the class mode.
		hook_httpc_default_name_mode = conf.getInt("hook_httpc_default_name_mode", 0);

		hook_dbopen_enabled = conf.getBoolean("hook_dbopen_enabled", true);
		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", true);
		hook_db_native_enabled = conf.getBoolean("hook_db_native_enabled", true);
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", true);
		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);
		hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", true);
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_pstmt_default_enabled = conf.getBoolean("hook_jdbc_pstmt_default_enabled", true);
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_pstmt_nofield_classes = conf.getValue("hook_jdbc_pstmt_nofield_classes", "");
		hook_jdbc_pstmt_none_sql_enabled = conf.getBoolean("hook_jdbc_pstmt_none_sql_enabled", false);
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", true);
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");
		hook_oracle_stmt_enabled = conf.getBoolean("hook_oracle_stmt_enabled", true);
		hook_oracle_pstmt_enabled = conf.getBoolean("hook_oracle_pstmt_enabled", true);
		hook_oracle_cstmt_enabled = conf.getBoolean("hook_oracle_cstmt_enabled", true);
		hook_oracle_rs_enabled = conf.getBoolean("hook_oracle_rs_enabled", true);
		sqlparam_field_enabled = conf.getBoolean("sqlparam_field_enabled", true);

		hooklog_logback_enabled = conf.getBoolean("hooklog_logback_enabled", true);
		hooklog_log4j_enabled = conf.getBoolean("hooklog_log4j_enabled", true);
		hooklog_tomcat_enabled = conf.getBoolean("hooklog_tomcat_enabled", true);
		hooklog_logger_util_enabled = conf.getBoolean("hooklog_logger_util_enabled", true);
		hooklog_custom_methods = conf.getValue("hooklog_custom_methods", "");
	}

	/** className is an internal name (a/b/C). */
	public static boolean isIgnoreMethodClass(String className) {
		// An exact match on the whole name, so a package name or a partial class name does not
		// match. With the default empty set, every class gives false.
		return hook_method_ignore_classes.contains(className);
	}

	public static boolean isIgnoreMethodPrefix(String name) {
		// Reads the field once so that the loop runs over a single array, even if apply assigns a
		// new one while the loop is running.
		String[] p = hook_method_ignore_prefixes;
		for (int i = 0; i < p.length; i++) {
			// A case-sensitive prefix test. With the defaults, "getName" and "settle" both give
			// true, while "isReady" and "GetX" give false.
			if (name.startsWith(p[i]))
				return true;
		}
		// Also reached at once when the prefix array is empty, so no method is then skipped by its
		// name.
		return false;
	}
}

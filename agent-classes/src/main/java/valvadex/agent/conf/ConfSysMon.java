/*
 * Holds system-monitoring settings as static fields that apply() reloads from a Configure, and
 * findType() uses some of them to pick which metrics source the agent runs. apply() must run
 * before findType() for the ECS, proc-stat, OSHI and SIGAR flags to reflect the configuration,
 * while the micro flag is read from Configure.getInstance() at call time. Field initializers match
 * most defaults in apply(), so values before the first load behave like an empty configuration,
 * except the two event action strings, which start as null and become empty strings after a load.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.util.SystemUtil;

public class ConfSysMon {
	/**
	 * Set only inside apply() from the ECS metadata environment variable; findType() gives it
	 * priority over every local source except the micro flag.
	 */
	public static boolean aws_ecs_enabled = false;
	public static boolean debug_aws_ecs_enabled = false;
	public static int aws_ecs_stat_interval = 3000;
	public static String aws_ecs_limits_uri_postfix = "/task";
	public static boolean aws_ecs_limits_uri_postfix_enabled = true;
	public static boolean aws_ecs_metadata_uri_recent_enabled = false;
	
	public static boolean linux_proc_stat_enabled = false;
	public static float correction_factor_cpu = 1f;
	public static float correction_factor_pcpu = 1f;
	
	public static boolean sigar_enabled = false;
	public static boolean sigar_disk_enabled = false;
	public static String sigar_disk_path = ".";
	public static long sigar_disk_interval = 300000L;
	
	public static boolean oshi_enabled = false; 
	public static boolean oshi_disk_enabled = true;
	public static String oshi_disk_path = ".";
	public static long oshi_disk_interval = 300000L;
	
	public static boolean _enable_emb_sigar = true;
	
	public static int cpu_event_percent = 90;
	public static int cpu_event_duration = 10000;
	public static long cpu_event_interval = 300000L;
	public static boolean cpu_event_enabled = false;	
	public static String cpu_event_action = null;
	public static int disk_event_percent = 90;
	public static long disk_event_interval = 3600_000L;
	public static boolean disk_event_enabled = false;
	public static String disk_event_action = null;
	public static boolean event_oom_enabled = false;
	public static long oom_event_interval = 30_000L;
	
	public static boolean oshi_network_enabled = false;
	public static String oshi_network_prefix="";
	public static boolean oshi_proc_mem_enabled = false;
	public static int linux_pagesize = 0;
	public static boolean oshi_proc_cpu_from_sysfile = false;

	public static boolean oshi_plugin_enabled = false;
	public static boolean debug_oshi_plugin_loader = false;
	public static int oshi_plugin_interval = 5000;
	public static int oshi_plugin_load_interval = 10_000;
	/**
	 * Resolves to the valvadex.home system property plus /oshi, for example ./oshi when the
	 * property is unset; apply() recomputes the same default on every load.
	 */
	public static String oshi_plugin_libroot = System.getProperty("valvadex.home", ".")+"/oshi";
	
	public static void apply(Configure conf) {
		// Each enable flag joined with conf.enabled is forced false while the agent is disabled,
		// whatever its key says, whereas the path and interval keys next to them are read
		// regardless.
		sigar_enabled = conf.enabled && conf.getBoolean("sigar_enabled", false);
		sigar_disk_enabled = conf.enabled && conf.getBoolean("sigar_disk_enabled", false);
		// Defaults to the sigar_enabled value computed just before it, so moving that assignment
		// below this one would make the default come from the previous load instead.
		_enable_emb_sigar = conf.enabled && conf.getBoolean("_enable_emb_sigar", sigar_enabled);
		sigar_disk_path = conf.getValue("sigar_disk_path", ".");
		sigar_disk_interval = conf.getLong("sigar_disk_interval", 300000L);

		oshi_enabled = conf.enabled && conf.getBoolean("oshi_enabled", false);
		oshi_disk_enabled = conf.enabled && conf.getBoolean("oshi_disk_enabled", true);
		oshi_disk_path = conf.getValue("oshi_disk_path", ".");
		oshi_disk_interval = conf.getLong("oshi_disk_interval", 300000L);

		// ECS mode can only turn on when the container metadata variable exists. The
		// valvadex.ecs.enabled key can switch it off but never on. If getenv throws, the flag keeps
		// its value from the previous apply().
		try {
			String meta_uri = System.getenv("ECS_CONTAINER_METADATA_URI");
			aws_ecs_enabled = meta_uri != null;
			if (aws_ecs_enabled) {
				aws_ecs_enabled = conf.getBoolean("valvadex.ecs.enabled", true);
			}
		} catch (Throwable e) {	}
		debug_aws_ecs_enabled = conf.getBoolean("debug_aws_ecs_enabled", false);
		aws_ecs_metadata_uri_recent_enabled = conf.getBoolean("aws_ecs_metadata_uri_recent_enabled", false);
		aws_ecs_limits_uri_postfix_enabled = conf.getBoolean("aws_ecs_limits_uri_postfix_enabled", true);
		aws_ecs_limits_uri_postfix = conf.getValue("aws_ecs_limits_uri_postfix", "/task");
		
		
		linux_proc_stat_enabled = conf.getBoolean("linux_proc_stat_enabled", false);
		correction_factor_cpu = conf.getFloat( "correction_factor_cpu", 1f);
		correction_factor_pcpu = conf.getFloat( "correction_factor_pcpu", 1f);
		aws_ecs_stat_interval = conf.getInt("aws_ecs_stat_interval", 3000);
		// A configured 500 becomes 1000, while 3000 is kept as is.
		if (aws_ecs_stat_interval < 1000) {
			aws_ecs_stat_interval = 1000;
		}
		
		disk_event_percent = conf.getInt("disk_event_percent", 90);
		disk_event_interval = conf.getLong("disk_event_interval", 3600_000L);
		disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
		disk_event_action = conf.getValue("disk_event_action","");
		cpu_event_percent = conf.getInt("cpu_event_percent", 90);
		cpu_event_duration = conf.getInt("cpu_event_duration", 10000);
		cpu_event_interval = conf.getLong("cpu_event_interval", 300000L);	
		cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
		cpu_event_action = conf.getValue("cpu_event_action", "");
		
		
		oshi_proc_mem_enabled = conf.getBoolean("oshi_proc_mem_enabled", false);
		oshi_network_enabled = conf.getBoolean("oshi_network_enabled", false);
		oshi_network_prefix = conf.getValue("oshi_network_prefix", "");
		oshi_proc_cpu_from_sysfile = conf.getBoolean("oshi_proc_cpu_from_sysfile", false);
		linux_pagesize = conf.getInt("linux_pagesize", 0);
		
		
		event_oom_enabled = conf.getBoolean("event_oom_enabled", false);
		
		oom_event_interval = conf.getLong("oom_event_interval", 30_000L);
		
		oshi_plugin_enabled = conf.getBoolean("oshi_plugin_enabled", false);
        oshi_plugin_libroot = conf.getValue("oshi_plugin_libroot", System.getProperty("valvadex.home", ".")+"/oshi");
        debug_oshi_plugin_loader = conf.getBoolean("debug_oshi_plugin_loader", false);
        oshi_plugin_interval = conf.getInt("oshi_plugin_interval", 5000, 2000);
        oshi_plugin_load_interval = conf.getInt("oshi_plugin_load_interval", 10_000, 5_000);

	}
	
	// 1 = default, 2 = aws ecs, 3 = micro, 4 = linux proc stat,
	// 5 = fallback, 7 = sigar, 8 = oshi
	public static byte findType() {
		// Checks run in strict precedence: micro, then ECS, then the proc-stat switch, then OSHI,
		// then SIGAR, with JMX last, and the first match wins; for example, with ECS detected and
		// oshi_enabled true the result is ECS.
		byte t = SYSTYPE.NONE;
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			t = SYSTYPE.KUBE;
		} else if (aws_ecs_enabled) {
			t = SYSTYPE.ECS;
		} else {
			// With linux_proc_stat_enabled on, OSHI and SIGAR are never chosen, even when enabled;
			// a non-Linux host drops to JMX instead.
			if (linux_proc_stat_enabled) {
				// Both the platform flag and the proc-stat check must report Linux.
				if (SystemUtil.IS_LINUX && LinuxProcStatUtil.isLinux())
				t = SYSTYPE.LINUX;
				else
					t = SYSTYPE.JMX;
			} else {
				if(oshi_enabled) {
					t = SYSTYPE.OSHI;
				}
				else if(sigar_enabled){
					t = SYSTYPE.SIGAR;
				}
				else {
					t = SYSTYPE.JMX;
				}
			}	
		}
		return t;
	}
	
}

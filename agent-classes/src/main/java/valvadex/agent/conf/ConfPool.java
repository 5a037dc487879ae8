/*
 * Holds the connection-pool collection settings as static fields that apply overwrites from a
 * Configure, each with the same default as its initializer. The per-collector switches start true,
 * while the detail switches, the JMX data-source-name switch and the custom pool getter names
 * start false or null. The JMX query and attribute names start at fixed defaults that apply
 * restores whenever their keys are absent.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Connection-pool collection. Each collector names its own switch as the hot fix when it fails
 * (e.g. "hikari_pool_enabled=false"), so they are all on by default.
 */
public class ConfPool {
	public static boolean counter_pool_enabled = true;
	public static boolean pool_detail_enabled = false;
	public static boolean debug_pool_detail_enabled = false;

	/**
	 * Each collector switch is read as its own key, so turning one off leaves every other
	 * collector as configured.
	 */
	public static boolean hikari_pool_enabled = true;
	public static boolean hybris_pool_enabled = true;
	public static boolean jboss_pool_enabled = true;
	public static boolean jboss_datasource_pool_enabled = true;
	public static boolean jedis_pool_enabled = true;
	public static boolean jeus_pool_enabled = true;
	public static boolean tomcat_pool_enabled = true;
	public static boolean weblogic_pool_enabled = true;
	/** Data sources listed by the pool status command. */
	public static boolean tomcat_ds_enabled = true;
	public static boolean weblogic_ds_enabled = true;

	/** The pool registered under this id is read through the custom_pool_method_* getters. */
	public static String custom_pool_id = null;
	public static String custom_pool_method_name = null;
	public static String custom_pool_method_active = null;
	public static String custom_pool_method_idle = null;
	public static String custom_pool_method_total = null;

	/** ObjectName query of the pool MBeans and their attributes; url "none" reads no url. */
	public static String jmx_pool_object = "*:type=DataSource,*";
	public static String jmx_pool_attr_active = "numActive";
	public static String jmx_pool_attr_idle = "numIdle";
	public static String jmx_pool_attr_url = "url";
	public static boolean jmx_pool_dsname_enabled = false;

	/**
	 * Overwrites every field in declaration order. A key absent from conf resets its field to the
	 * default, so a value assigned to these public fields from elsewhere does not survive a
	 * reload.
	 */
	public static void apply(Configure conf) {
		counter_pool_enabled = conf.getBoolean("counter_pool_enabled", true);
		pool_detail_enabled = conf.getBoolean("pool_detail_enabled", false);
		debug_pool_detail_enabled = conf.getBoolean("debug_pool_detail_enabled", false);

		hikari_pool_enabled = conf.getBoolean("hikari_pool_enabled", true);
		hybris_pool_enabled = conf.getBoolean("hybris_pool_enabled", true);
		jboss_pool_enabled = conf.getBoolean("jboss_pool_enabled", true);
		jboss_datasource_pool_enabled = conf.getBoolean("jboss_datasource_pool_enabled", true);
		jedis_pool_enabled = conf.getBoolean("jedis_pool_enabled", true);
		jeus_pool_enabled = conf.getBoolean("jeus_pool_enabled", true);
		tomcat_pool_enabled = conf.getBoolean("tomcat_pool_enabled", true);
		weblogic_pool_enabled = conf.getBoolean("weblogic_pool_enabled", true);
		tomcat_ds_enabled = conf.getBoolean("tomcat_ds_enabled", true);
		weblogic_ds_enabled = conf.getBoolean("weblogic_ds_enabled", true);

		custom_pool_id = conf.getValue("custom_pool_id", null);
		custom_pool_method_name = conf.getValue("custom_pool_method_name", null);
		custom_pool_method_active = conf.getValue("custom_pool_method_active", null);
		custom_pool_method_idle = conf.getValue("custom_pool_method_idle", null);
		custom_pool_method_total = conf.getValue("custom_pool_method_total", null);

		jmx_pool_object = conf.getValue("jmx_pool_object", "*:type=DataSource,*");
		jmx_pool_attr_active = conf.getValue("jmx_pool_attr_active", "numActive");
		jmx_pool_attr_idle = conf.getValue("jmx_pool_attr_idle", "numIdle");
		jmx_pool_attr_url = conf.getValue("jmx_pool_attr_url", "url");
		jmx_pool_dsname_enabled = conf.getBoolean("jmx_pool_dsname_enabled", false);
	}
}

/*
 * Turns the agent's configuration into a set of weaving module names and the static flags that
 * decide which modules each framework profile brings in. apply reads the comma-separated "weaving"
 * value, falling back to "weaving_reserved", through getStringWeavingSet. That method trims and
 * normalizes each token and routes it by prefix to a handler. The Spring Boot, Mule and Spring
 * RabbitMQ handlers call the matching load method, which writes the shared static flags, and then
 * add one name to the set for each flag that is on. The set's contents therefore depend on what
 * the load methods have just written.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfWeaving {

	/**
	 * Module names from the latest parse in apply; null until apply first runs.
	 */
	public static StringLinkedSet weaving_reserved = null;

	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;

	public static boolean weaving_ignore_compile_version_enabled = true;

	public static boolean weaving_springboot2_1_enabled = false;

	public static boolean weaving_springboot2_5_enabled = false;
	/**
	 * Initializers like this run at class load, when every spring boot flag above is still false,
	 * so each derived flag starts false and only the load methods give it a real value.
	 */
	public static boolean weaving_mongodb4_0_3_enabled = weaving_springboot2_5_enabled;

	public static boolean weaving_springboot2_7_enabled = false;
	public static boolean weaving_mongodb4_4_enabled = weaving_springboot2_7_enabled;

	public static boolean weaving_rxjava2_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled;
	public static boolean weaving_tomcat9_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot2_1_enabled;

	public static boolean weaving_springboot3_0_enabled = false;
	public static boolean weaving_springboot3_2_enabled = false;
	public static boolean weaving_springboot4_0_enabled = false;

	public static boolean weaving_lettuce6_2_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_mongodb4_8_enabled = weaving_springboot3_0_enabled;

	public static boolean weaving_reactor_kafka1_3_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot3_0_enabled || weaving_springboot3_2_enabled ;
	public static boolean weaving_rxjava3_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_tomcat10_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled ;

	public static boolean weaving_springboot_executor_enabled = weaving_springboot2_5_enabled|| weaving_springboot2_7_enabled || weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	
	public static boolean weaving_undertow2_3_0_enabled = false;
	public static boolean weaving_undertow2_3_attachKey_enabled = false;

	public static boolean weaving_mule4_5_enabled = false;
	public static boolean weaving_mule_http4_5_enabled = false;

	public static boolean weaving_rabbitmq_enabled = false;
	public static boolean weaving_spring_rabbitmq_enabled = false;
	
	public static boolean weaved = false;
	/**
	 * Number of apply calls that still reparse the weaving list; it counts down from 5.
	 */
	public static int readWeaveCount = 5;

	public static void apply(Configure conf) {
		// Post-decrement: the block runs on the first five calls (count 5 down to 1) and never
		// again, so weaving_reserved and the undertow flags keep what the fifth parse produced,
		// while the flags below are re-read on every call.
		if (readWeaveCount-- > 0) {
			// Used only as the default when the "weaving" key is absent.
			String weaving_old_conf = conf.getValue("weaving_reserved", "");
			
			weaving_reserved = getStringWeavingSet(conf, "weaving", weaving_old_conf, ",");
			
			// A non-empty reactor hook pattern adds the reactor module even when the list did not
			// name it.
			if(StringUtil.isNotEmpty(conf.getValue("hook_service_reactor_patterns"))) {
				weaving_reserved.put("bci-reactor-1.0");
			}
			
			weaving_undertow2_3_0_enabled = conf.getBoolean("weaving_undertow2_3_0_enabled", false);
			weaving_undertow2_3_attachKey_enabled = conf.getBoolean("weaving_undertow2_3_attachKey_enabled", false);
			
			weaved = true;
		}

		weaved = conf.getBoolean("weaved", false);

		weaving_plugin_enabled = conf.getBoolean( "weaving_plugin_enabled", true);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);

		weaving_ignore_compile_version_enabled = conf.getBoolean("weaving_ignore_compile_version_enabled", true);
	}

	/**
	 * Each load method reads its base flag with `on` as the default, then reads each derived flag
	 * with the base flag as its default, so a derived key set in the configuration overrides the
	 * profile either way.
	 */
	public static void loadSpringBoot2_1(Configure conf, boolean on) {
		weaving_springboot2_1_enabled = conf.getBoolean("weaving_springboot2_1_enabled", on);
		// tomcat9 is also written by the 2.5 and 2.7 loaders; whichever loader ran last decides
		// its value.
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_1_enabled);
	}

	public static void loadSpringBoot2_5(Configure conf, boolean on) {
		weaving_springboot2_5_enabled = conf.getBoolean("weaving_springboot2_5_enabled", on);
		weaving_mongodb4_0_3_enabled = conf.getBoolean("weaving_mongodb4_0_3_enabled", weaving_springboot2_5_enabled);
	
		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot2_5_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_5_enabled);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_5_enabled);
		
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot2_5_enabled);
	}

	public static void loadSpringBoot2_7(Configure conf, boolean on) {
		weaving_springboot2_7_enabled = conf.getBoolean("weaving_springboot2_7_enabled", on);
		weaving_mongodb4_4_enabled = conf.getBoolean("weaving_mongodb4_4_enabled", weaving_springboot2_7_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot2_7_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_7_enabled);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_7_enabled);
		
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot2_7_enabled);
	}

	public static void loadSpringBoot3_0(Configure conf, boolean on) {
		weaving_springboot3_0_enabled = conf.getBoolean("weaving_springboot3_0_enabled", on);
		// The lettuce, reactor-kafka, rxjava3, tomcat10 and executor flags are shared with other
		// loaders, so only the most recent call's value survives.
		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_0_enabled);
		weaving_mongodb4_8_enabled = conf.getBoolean("weaving_mongodb4_8_enabled", weaving_springboot3_0_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot3_0_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_0_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_0_enabled);
		
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_0_enabled);
	}

	public static void loadSpringBoot3_2(Configure conf, boolean on) {
		weaving_springboot3_2_enabled = conf.getBoolean("weaving_springboot3_2_enabled", on);
		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_2_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot3_2_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_2_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_2_enabled);
		
		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_2_enabled);
	}

	
	/**
	 * Reads only the base flag; no derived modules belong to this profile.
	 */
	public static void loadSpringBoot4_0(Configure conf, boolean on) {
		weaving_springboot4_0_enabled = conf.getBoolean("weaving_springboot4_0_enabled", on);
	}

	public static void loadMule4_5(Configure conf, boolean on) {
		// Both mule flags default to `on`, each independently of the other.
		weaving_mule4_5_enabled = conf.getBoolean("weaving_mule4_5_enabled", on);
		weaving_mule_http4_5_enabled = conf.getBoolean("weaving_mule_http4_5_enabled", on);

		// These steps run whatever the flags say: both mule paths are hashed into the trace ignore
		// set, and the default HTTP and native DB hooks in ConfHook are switched off.
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/domains"));
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/applications"));

		ConfHook.hook_http_default_enabled = false;
		ConfHook.hook_db_native_enabled = false;
	}

	public static void loadSpringRabbitMQ(Configure conf, boolean on) {
		weaving_spring_rabbitmq_enabled = conf.getBoolean("weaving_spring_rabbitmq_enabled", on);
		// rabbitmq follows the spring rabbitmq flag unless its own key is set.
		weaving_rabbitmq_enabled = conf.getBoolean("weaving_rabbitmq_enabled", weaving_spring_rabbitmq_enabled);		
	}

	/**
	 * Builds a new set on each call from the value of key (or defaultValue) split on deli. For
	 * example, "spring-boot-2.7.x, mule-4.5, foo" with no overriding keys yields spring-boot-2.7,
	 * mongodb-4.4, reactor-kafka-1.3, rxjava2, tomcat9, spring-boot-executor, mule-4.5,
	 * mule-http-4.5, foo.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {

			String[] values = StringUtil.tokenizer(conf.getValue(key, defaultValue), deli);
			// A null token array yields an empty set rather than an error.
			if (values == null) {
				return set;
			}

			// The first recognized Spring Boot version sets this, and each handler passes it on,
			// so later Spring Boot entries are skipped and at most one Spring Boot profile loads
			// per parse.
			boolean hasSpringOption = false;

			for (int i = 0; i < values.length; i++) {
				values[i] = StringUtil.trimToEmpty(values[i]);

				// Empty tokens, as from "a,,b" or a trailing comma, are dropped.
				if (!values[i].isEmpty()) {
					values[i] = normalizeVersion(values[i]);
					
					// A spring-boot token that no handler recognizes, such as "spring-boot-2.3",
					// is dropped rather than added verbatim.
					if (values[i].startsWith("spring-boot-2")) { 
						hasSpringOption = processSpringBoot2Versions(conf, set, values[i], hasSpringOption);
					} else if (values[i].startsWith("spring-boot-3")) {
						hasSpringOption = processSpringBoot3Versions(conf, set, values[i], hasSpringOption);
					} else if (values[i].startsWith("spring-boot-4")) {
						hasSpringOption = processSpringBoot4Versions(conf, set, values[i], hasSpringOption);
					} else {
						// An exact "spring-rabbitmq" loads the profile; a longer name with this
						// prefix is added as is.
						if (values[i].startsWith("spring-rabbitmq")) {
							hasSpringOption = processSpringRabbitMQ(conf, set, values[i], hasSpringOption);
						} else {
							hasSpringOption = processOtherVersions(conf, set, values[i], hasSpringOption);
						}
					}
				}
			}

		} catch (Throwable t) {
			// Any failure is logged, and the entries added so far are still returned.
			Logger.println("Weaving", t);
			
		}
		return set;
	}

	/**
	 * Only these two exact aliases are rewritten; other names ending in x, such as
	 * spring-boot-2.5.x, pass through unchanged and then match no version.
	 */
	private static String normalizeVersion(String version) {
		if (version.endsWith("x")) {
			if (version.equals("spring-boot-2.7.x")) return "spring-boot-2.7";
			if (version.equals("spring-boot-3.x")) return "spring-boot-3.0";
		}
		return version;
	}

	private static boolean processSpringBoot2Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-2.1".equals(version)) {
			// Returning the incoming flag unchanged skips this version when an earlier Spring Boot
			// entry was already applied.
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot2_1(conf, true);
			// The base name is added only if the configuration left its flag on; tomcat9 has its
			// own flag, so it can appear without spring-boot-2.1.
			if (weaving_springboot2_1_enabled) set.put(version);
			if (weaving_tomcat9_enabled) set.put("tomcat9");
			return true;
		} else if ("spring-boot-2.5".equals(version)) {
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot2_5(conf, true);
			addSpringBoot2_5Dependencies(set, version);
			return true;
		} else if ("spring-boot-2.7".equals(version)) {
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot2_7(conf, true);
			addSpringBoot2_7Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	private static boolean processSpringBoot3Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-3.0".equals(version)) {
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot3_0(conf, true);
			addSpringBoot3_0Dependencies(set, version);
			return true;
		} else if ("spring-boot-3.2".equals(version)) {
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot3_2(conf, true);
			addSpringBoot3_2Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	private static boolean processSpringBoot4Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-4.0".equals(version)) {
			if (hasSpringOption) return hasSpringOption;
			loadSpringBoot4_0(conf, true);
			addSpringBoot4_0Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	private static boolean processOtherVersions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		// Mule and other entries never set hasSpringOption, so they can sit anywhere in the list
		// next to a Spring Boot entry.
		if ("mule-4.5".equals(version)) {
			loadMule4_5(conf, true);
			if (weaving_mule4_5_enabled) set.put(version);
			if (weaving_mule_http4_5_enabled) set.put("mule-http-4.5");
			return hasSpringOption;
		} else {
			// Any other name is added verbatim.
			set.put(version);
		}
		return hasSpringOption;
	}

	private static boolean processSpringRabbitMQ(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-rabbitmq".equals(version)) {
			loadSpringRabbitMQ(conf, true);
			if (weaving_spring_rabbitmq_enabled) set.put(version);
			if (weaving_rabbitmq_enabled) set.put("rabbitmq");
			return hasSpringOption;
		} else {
			set.put(version);
		}
		return hasSpringOption;
	}

	/**
	 * Adds a name for each flag the preceding load call left on, so it must run after
	 * loadSpringBoot2_5 for the flags to reflect this parse.
	 */
	private static void addSpringBoot2_5Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot2_5_enabled) set.put(version);
		if (weaving_mongodb4_0_3_enabled) set.put("mongodb-4.0.3");
		addCommonSpringBoot2Dependencies(set);
	}

	private static void addSpringBoot2_7Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot2_7_enabled) set.put(version);
		if (weaving_mongodb4_4_enabled) set.put("mongodb-4.4");
		addCommonSpringBoot2Dependencies(set);
	}

	private static void addSpringBoot3_0Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot3_0_enabled) set.put(version);
		// mongodb-4.8 belongs only to the 3.0 profile; 3.2 adds lettuce-6.2 but no mongodb module.
		if (weaving_mongodb4_8_enabled) set.put("mongodb-4.8");
		if (weaving_lettuce6_2_enabled) set.put("lettuce-6.2");
		addCommonSpringBoot3Dependencies(set);
	}

	private static void addSpringBoot3_2Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot3_2_enabled) set.put(version);
		if (weaving_lettuce6_2_enabled) set.put("lettuce-6.2");
		addCommonSpringBoot3Dependencies(set);
	}

	private static void addSpringBoot4_0Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot4_0_enabled) set.put(version);
	}

	/**
	 * Shared by the 2.5 and 2.7 profiles; the 2.1 handler adds tomcat9 itself and does not call
	 * this.
	 */
	private static void addCommonSpringBoot2Dependencies(StringLinkedSet set) {
		if (weaving_reactor_kafka1_3_enabled) set.put("reactor-kafka-1.3");
		if (weaving_rxjava2_enabled) set.put("rxjava2");
		if (weaving_tomcat9_enabled) set.put("tomcat9");
		if(weaving_springboot_executor_enabled) set.put("spring-boot-executor");
	}

	/**
	 * 3.x counterpart of the 2.x helper, with rxjava3 and tomcat10 in place of rxjava2 and
	 * tomcat9.
	 */
	private static void addCommonSpringBoot3Dependencies(StringLinkedSet set) {
		if (weaving_reactor_kafka1_3_enabled) set.put("reactor-kafka-1.3");
		if (weaving_rxjava3_enabled) set.put("rxjava3");
		if (weaving_tomcat10_enabled) set.put("tomcat10");
		if(weaving_springboot_executor_enabled) set.put("spring-boot-executor");
	}
	
	@SuppressWarnings("unused")
	private static StringLinkedSet checkWeavingSet(StringLinkedSet weaving_reserved) {
		try {
			if (weaving_reserved == null || weaving_reserved.isEmpty()) {
				return weaving_reserved;
			}

			String[] weavingArray = weaving_reserved.getArray();

			int sbcnt = 0;

			for (int i = 0; i < weavingArray.length; i++) {
				if (weavingArray[i].startsWith("spring-boot-2") || weavingArray[i].startsWith("spring-boot-3")) {
					if (sbcnt++ > 0)
						weaving_reserved.remove(weavingArray[i]);
				}

				if(weavingArray[i].startsWith("webflux")) {
					weaving_reserved.remove(weavingArray[i]);
				}

			}

		} catch(Throwable t) {
			Logger.println("Weaving", t);
			
		}
		
		return weaving_reserved;
	}
}

package valvadex.agent.boot;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-server types of the JVM: the code ProcessTypeDetector finds, its name in values, and
 * the short name used for {type} in the object name.
 */
public class JavaTypeEnum {
	public static final int JAVA = 0;
	public static final int TOMCAT = 1;
	public static final int JBOSS = 2;
	public static final int WEBLOGIC = 3;
	public static final int WEBSPHERE = 4;
	public static final int JEUS = 5;
	public static final int RESIN = 6;
	public static final int JETTY = 7;
	public static final int GLASSFISH = 8;
	public static final int SPRINGBOOT = 9;

	/**
	 * Keyed by code; shortNames is keyed by the lower-case name.
	 */
	public static final Map<Integer, String> values = new HashMap<Integer, String>();
	private static final Map<String, String> shortNames = new HashMap<String, String>();

	static {
		// Codes are indexes into RULES of ProcessTypeDetector, so the two must stay in the same
		// order.
		add(JAVA, "java", "AP");
		add(TOMCAT, "tomcat", "TC");
		add(JBOSS, "jboss", "JB");
		add(WEBLOGIC, "weblogic", "WL");
		add(WEBSPHERE, "websphere", "WS");
		add(JEUS, "jeus", "JE");
		add(RESIN, "resin", "RS");
		add(JETTY, "jetty", "JT");
		add(GLASSFISH, "glassfish", "GF");
		add(SPRINGBOOT, "springboot", "SB");
	}

	private static void add(int code, String name, String shortName) {
		values.put(code, name);
		shortNames.put(name, shortName);
	}

	/**
	 * "tomcat" (any case) gives "TC"; a name that is not a known type, such as "AP", is returned as
	 * given.
	 */
	public static String getShortName(String type) {
		// type must not be null; lower-casing makes the lookup ignore case.
		String s = shortNames.get(type.toLowerCase());
		return s == null ? type : s;
	}
}

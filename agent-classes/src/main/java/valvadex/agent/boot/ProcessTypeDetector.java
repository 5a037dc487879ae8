package valvadex.agent.boot;

import java.util.Properties;

/**
 * Finds the application-server type of this JVM, first from the main class or jar in
 * sun.java.command, then from the system properties the servers set.
 */
public class ProcessTypeDetector {
	// {main class or jar prefix, system property}, by JavaTypeEnum code
	private static final String[][] RULES = { null, { "org.apache.catalina.startup.", "catalina.home" },
			{ "org.jboss.", "jboss.home.dir" }, { "weblogic.", "weblogic.Name" },
			{ "com.ibm.ws.", "was.install.root" }, { "jeus.", "jeus.home" }, { "com.caucho.", "resin.home" },
			{ "org.eclipse.jetty.", "jetty.home" }, { "com.sun.enterprise.glassfish.", "com.sun.aas.instanceRoot" },
			{ "org.springframework.boot.loader.", null } };

	private static int type = JavaTypeEnum.JAVA;

	/**
	 * A server once found is kept; plain java is checked again, since a server may set its
	 * properties after the agent started.
	 */
	public static int findType() {
		// Not synchronized; two callers may both run the detection, each with the same result.
		if (type == JavaTypeEnum.JAVA)
			type = findType(System.getProperty("sun.java.command"), System.getProperties());
		return type;
	}

	static int findType(String command, Properties props) {
		// The first word is the main class or jar, e.g. "org.apache.catalina.startup.Bootstrap
		// start" gives the class alone.
		String main = command == null ? "" : command.trim();
		int sp = main.indexOf(' ');
		if (sp > 0)
			main = main.substring(0, sp);
		// Index 0 is plain java with no rule, so both loops start at 1.
		for (int i = 1; i < RULES.length; i++) {
			// Every main-class prefix is tried before any property, so a matching main class wins
			// over another server's property.
			if (main.startsWith(RULES[i][0]))
				return i;
		}
		for (int i = 1; i < RULES.length; i++) {
			// Spring Boot has no property, so only its main class finds it.
			if (RULES[i][1] != null && props.getProperty(RULES[i][1]) != null)
				return i;
		}
		return JavaTypeEnum.JAVA;
	}
}

package valvadex.agent.boot;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.JavaAgent;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.StringUtil;

/**
 * Finds the library components of the application and their versions from the jar names on the
 * class path and in the URL class loaders, e.g. spring-core-5.3.20.jar gives spring-core=5.3.20.
 */
public class ComponentsVersions {
	// The name is greedy, so "log4j-1.2-api-2.17.jar" gives log4j-1.2-api=2.17.
	private static final Pattern JAR = Pattern.compile("(.+)-(\\d+(?:\\.\\w+)*(?:-[A-Za-z]\\w*)?)\\.jar");

	/**
	 * A TreeMap, so the components are sent sorted by name.
	 */
	static final Map<String, String> components = new TreeMap<String, String>();
	// Each URL class loader with the number of its URLs already read.
	private static final Map<ClassLoader, Integer> loaders = new WeakHashMap<ClassLoader, Integer>();
	private static long lastClassCount = -1;

	/**
	 * Runs on every counter tick: it does nothing while no class was loaded since the last call,
	 * and otherwise reads only the loaders and URLs it has not seen.
	 */
	public static void search() {
		long count = ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
		// The total loaded count never drops on unloading, so an equal count means no class was
		// loaded since the last call.
		if (count == lastClassCount)
			return;
		// The class path is read only on the first call.
		if (lastClassCount < 0) {
			for (String path : StringUtil.split(System.getProperty("java.class.path", ""), File.pathSeparatorChar))
				add(path);
		}
		lastClassCount = count;
		if (JavaAgent.instrumentation != null) {
			// Consecutive classes often share a loader; remembering the last one skips repeated
			// lookups.
			ClassLoader last = null;
			for (Class<?> c : JavaAgent.instrumentation.getAllLoadedClasses()) {
				ClassLoader l = c.getClassLoader();
				if (l != last && l instanceof URLClassLoader && !loaders.containsKey(l))
					loaders.put(l, 0);
				last = l;
			}
		}
		for (Map.Entry<ClassLoader, Integer> e : loaders.entrySet()) {
			URL[] urls = ((URLClassLoader) e.getKey()).getURLs();
			// Resumes at the number of URLs read last time, since a URL class loader only appends
			// URLs.
			for (int i = e.getValue(); i < urls.length; i++)
				add(urls[i].toString());
			e.setValue(urls.length);
		}
	}

	/** A jar path or URL (also a nested "jar:...!/" one); names without a version are skipped. */
	static void add(String path) {
		// E.g. "jar:file:/app.jar!/BOOT-INF/lib/x-1.0.jar!/" is cut to the name after its last
		// slash, "x-1.0.jar".
		if (path.endsWith("!/"))
			path = path.substring(0, path.length() - 2);
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		// E.g. "guava-31.1-jre.jar" gives guava=31.1-jre, since a version must start with a digit.
		Matcher m = JAR.matcher(path.substring(slash + 1));
		if (m.matches() == false)
			return;
		String old = components.get(m.group(1));
		if (old == null)
			components.put(m.group(1), m.group(2));
		else if (("," + old + ",").contains("," + m.group(2) + ",") == false)
			components.put(m.group(1), old + "," + m.group(2));
	}

	/** Sends all components found so far as ParamPack id 451 with the map "components". */
	public static void send() {
		if (components.isEmpty())
			return;
		MapValue m = new MapValue();
		for (Map.Entry<String, String> e : components.entrySet())
			m.put(e.getKey(), e.getValue());
		ParamPack p = new ParamPack();
		p.time = DateUtil.now();
		p.id = 451;
		p.put("components", m);
		DataPackSender.send(p);
	}
}

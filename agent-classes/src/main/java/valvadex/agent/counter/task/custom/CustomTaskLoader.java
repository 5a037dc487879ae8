package valvadex.agent.counter.task.custom;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.ICounterTask;

/**
 * Installs the user's counter task as CountCollector.customTask: the ICounterTask class named by
 * custom_task_class (public no-arg constructor), taken from the jar custom_task_jar if set, else
 * from the plug-in parent loader. An empty class name removes the task.
 */
public class CustomTaskLoader {
	/**
	 * This is null at start, so the first call always builds the task.
	 */
	private static String lastKey;

	/** Called on every plug-in reload pass; builds the task again only when the setting, the jar or the loader changed. */
	public static synchronized void load(ClassLoader parent) {
		Configure conf = Configure.getInstance();
		String name = conf.getValue("custom_task_class", "");
		String jar = conf.getValue("custom_task_jar", "");
		File file = jar.length() == 0 ? null : new File(jar);
		// With no jar, or a missing jar file, the modified time is 0. Rebuilding the jar or
		// passing a new parent loader changes the key.
		String key = name + "|" + jar + "|" + (file == null ? 0 : file.lastModified()) + "|" + System.identityHashCode(parent);
		if (key.equals(lastKey))
			return;
		// The key is stored before loading, so a class that fails is tried again only when the key
		// changes.
		lastKey = key;
		if (name.length() == 0) {
			CountCollector.customTask = null;
			return;
		}
		try {
			// A null parent falls back to the system class loader.
			ClassLoader loader = parent == null ? ClassLoader.getSystemClassLoader() : parent;
			if (file != null)
				loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, loader);
			CountCollector.customTask = (ICounterTask) Class.forName(name, true, loader).newInstance();
			Logger.println("custom_task", "loaded " + name);
		} catch (Throwable t) {
			// Any failure, including a class that does not implement ICounterTask, leaves no
			// custom task.
			CountCollector.customTask = null;
			Logger.println("custom_task", 10, "fail to load " + name, t);
		}
	}
}

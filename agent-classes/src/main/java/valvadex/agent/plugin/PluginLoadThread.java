/*
 * Runs one daemon thread that, after an optional wait, repeatedly picks a parent class loader from
 * the classes already loaded, lets each PluginLoader reuse or recompile its script, and stores
 * every result in the static plugIn field of the matching hook class. Hook classes call
 * getInstance from their static initializers, so touching the first one starts loading. Each pass
 * then hands the same loader to CustomTaskLoader.load.
 */
package valvadex.agent.plugin;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.plugin.x.ActionScript;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.plugin.x.CustomPool;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.plugin.x.LogSink;
import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class PluginLoadThread extends Thread {
	/**
	 * Synchronized lazy start: the first caller creates, names and starts the thread, later
	 * callers get the same instance; as a daemon it does not keep the JVM alive.
	 */
	public static synchronized PluginLoadThread getInstance() {
		if (instance == null) {
			instance = new PluginLoadThread();
			instance.setName("PluginLoadThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private static PluginLoadThread instance;

	private boolean ok = true;

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		// Waiting lets more application classes load before findParentClassLoader scans them; zero
		// or less starts at once.
		if (conf.plugin_reload_wait > 0)
			ThreadUtil.sleep(conf.plugin_reload_wait);
		// Without instrumentation the loaded classes cannot be listed, so the thread ends and no
		// plugin is ever loaded.
		if ( JavaAgent.instrumentation==null) {
			Logger.println("PluginLoaderManager", "Warning JavaAgent.instrumentation is null, can not load plugins");
			return;
		}
		
		while (ok) {
			try {
				// When no parent is found the null still reaches createPluginWithClassLoader, and
				// ScriptLoader gets a null parent, which a URLClassLoader treats as the bootstrap
				// loader.
				ClassLoader loader=null;
				if ( JavaAgent.instrumentation != null ) {
					loader = findParentClassLoader(conf.plugin_reload_interval);
				}
				createPluginWithClassLoader(loader);
			} catch (java.lang.NullPointerException t) {
				// NullPointerExceptions are logged with a stack trace, other throwables by text
				// only; either way the loop sleeps and retries.
				Logger.println("PluginLoaderManager", 10, t.toString(),t);
			} catch (Throwable t) {
				Logger.println("PluginLoaderManager", 10, t.toString());
			}
			// Every pass, successful or not, waits plugin_reload_interval, so an edited script is
			// picked up on the next pass.
			ThreadUtil.sleep(conf.plugin_reload_interval);
		}
	}

	/**
	 * Each loader returns its cached instance for an unchanged script, a new one for a changed
	 * script, or null for a missing or failing one, and that value overwrites the hook's plugIn
	 * field on every pass.
	 */
	private void createPluginWithClassLoader(ClassLoader loader) {
		BOOLEAN md = new BOOLEAN();

		PluginAppServiceStart.plugIn = (AppServiceStart) appServiceStart.create(loader, md);
		PluginAppServiceEnd.plugIn = (AppServiceEnd) appServiceEnd.create(loader, md);
		PluginHttpServiceStart.plugIn = (HttpServiceStart) httpServiceStart.create(loader, md);
		PluginHttpServiceEnd.plugIn = (HttpServiceEnd) httpServiceEnd.create(loader, md);

		PluginHttpCallStart.plugIn = (HttpCallStart) httpCallStart.create(loader, md);
		PluginHttpCallEnd.plugIn = (HttpCallEnd) httpCallEnd.create(loader, md);

		PluginExtraCounter.plugIn = (ExtraCounter) extraCounter.create(loader, md);
		PluginTraceHelperStart.plugIn = (TraceHelperStart) traceHelperStart.create(loader, md);
		PluginTraceHelperEnd.plugIn = (TraceHelperEnd) traceHelperEnd.create(loader, md);

		PluginRemoteCall.plugIn = (RemoteCall) remoteCall.create(loader, md);

		PluginCunstomPool.plugIn = (CustomPool) dbPool.create(loader, md);
		PluginActionScript.plugIn = (ActionScript) actionScript.create(loader, md);
		PluginLogSink.plugIn = (LogSink) logSink.create(loader, md);
		
		CustomTaskLoader.load(loader);
		
	}

	/**
	 * Held weakly, so once the chosen loader is collected the next pass searches again rather than
	 * keeping it alive.
	 */
	private static WeakReference<ClassLoader> parentLoader = null;

	private ClassLoader findParentClassLoader(long interval) {
		if (parentLoader != null && parentLoader.get() != null) {
			return parentLoader.get();
		}
		String parentClassPrefix = Configure.getInstance().plugin_parent_class_prefix;
		// Without plugin_parent_class_prefix, the first class in getAllLoadedClasses order with a
		// non-null loader decides, if it is an org.spring or org.apache class or its loader's
		// class name contains App; with a prefix, the first class whose name starts with it
		// decides.
		boolean hasPclass=StringUtil.isNotEmpty(parentClassPrefix);
		
		Class[] klass = JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < klass.length; i++) {
			if ( !hasPclass ) {
				if (klass[i].getClassLoader() != null) {
					String className=klass[i].getName();
					if (className.startsWith("org.spring") 
							||className.startsWith("org.apache")) {
						parentLoader = new WeakReference<ClassLoader>(klass[i].getClassLoader());
						ClassLoader cl = klass[i].getClassLoader();
						Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
								+ (cl == null ? "SystemLoader" : cl.getClass().getName()));
						return parentLoader.get();
					} else if (klass[i].getClassLoader().getClass().getName().indexOf("App") >= 0) {
						parentLoader = new WeakReference<ClassLoader>(klass[i].getClassLoader());
						ClassLoader cl = klass[i].getClassLoader();
						Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
								+ (cl == null ? "SystemLoader" : cl.getClass().getName()));
						return parentLoader.get();
					}
				}
			}else {
				// This loader can be the bootstrap loader (null); then null is cached and
				// returned, the cache check fails, and the search repeats next pass.
				if ( klass[i].getName().startsWith(parentClassPrefix) ) {
					parentLoader = new WeakReference<ClassLoader>(klass[i].getClassLoader());
					ClassLoader cl = klass[i].getClassLoader();
					Logger.println("plugin", "Classloader for plugins : [" + i + "] class=" + klass[i].getName() + " loader="
							+ (cl == null ? "SystemLoader" : cl.getClass().getName()));
					return parentLoader.get();
				}
			}
		}
		// Nothing matched; interval appears only in this message.
		Logger.println("plugin", "Classloader for plugins, try next=" + interval);
		return null;
	}

	/**
	 * One loader per hook type, built with this thread; the names become locals in each script and
	 * are kept only if their count matches the type's process parameters.
	 */
	private PluginLoader appServiceStart = new PluginLoader(AppServiceStart.class).setParamName(new String[] { "$ctx", "$point" });
	private PluginLoader appServiceEnd = new PluginLoader(AppServiceEnd.class).setParamName(new String[] { "$ctx", "$rtn" });

	private PluginLoader httpServiceStart = new PluginLoader(HttpServiceStart.class)
			.setParamName(new String[] { "$ctx", "$req", "$res" });
	private PluginLoader httpServiceEnd = new PluginLoader(HttpServiceEnd.class)
			.setParamName(new String[] { "$ctx", "$req", "$res" });

	private PluginLoader httpCallStart = new PluginLoader(HttpCallStart.class).setParamName(new String[] { "$ctx", "$req" });
	private PluginLoader httpCallEnd = new PluginLoader(HttpCallEnd.class).setParamName(new String[] { "$ctx", "$resp" });

	private PluginLoader extraCounter = new PluginLoader(ExtraCounter.class).setParamName(new String[] { "$pack" });
	private PluginLoader traceHelperStart = new PluginLoader(TraceHelperStart.class).setParamName(new String[] { "$ctx", "$point" });
	private PluginLoader traceHelperEnd = new PluginLoader(TraceHelperEnd.class).setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader remoteCall = new PluginLoader(RemoteCall.class).setParamName(new String[] { "$ctx", "$point" });

	private PluginLoader dbPool = new PluginLoader(CustomPool.class).setParamName(new String[] { "$id", "$pool", "$result" });
	private PluginLoader actionScript = new PluginLoader(ActionScript.class).setParamName(new String[] { "$id", "$value" });
	private PluginLoader logSink = new PluginLoader(LogSink.class).setParamName(new String[] { "$log"});
}

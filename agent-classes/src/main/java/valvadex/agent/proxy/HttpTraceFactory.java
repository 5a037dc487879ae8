/*
 * Creates the container HTTP tracer by loading a named IHttpTrace class through a child loader
 * from LoaderManager and instantiating it. create and createValve differ only in the class they
 * load. Both return dummy, whose wrap yields null, when ConfHook._enable_emb_httpc is false, when
 * the loader is null, or when loading fails.
 */
package valvadex.agent.proxy;

import java.lang.ref.WeakReference;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.util.SystemUtil;

public class HttpTraceFactory {
	
	private static final String HTTP_TRACE = "valvadex.xtra.http.HttpTrace";
	
	private static final String HTTP_TRACE_VALVE = "valvadex.xtra.http.HttpValveTrace";
	
	public static final IHttpTrace dummy = new IHttpTrace() {
		@Override
		public HttpCtx wrap(Object req, Object res) {
			return null;
		}
	};
	
	/**
	 * Weak reference to the last non-null parent loader seen on Java 9 and later; written here and
	 * by HttpJakartaFactory, so the latest call wins, and it does not keep that loader alive.
	 */
	public static WeakReference<ClassLoader> httpLoader=null;
	
	public static IHttpTrace create(ClassLoader parent) {
		try {
			if (ConfHook._enable_emb_httpc == false)
				return dummy;
			ClassLoader cl = LoaderManager.getHttpLoader(parent);
			if (cl == null) {
				return dummy;
			}			
			
			if (SystemUtil.IS_JAVA_OVER9()) {
				if (parent != null)
					httpLoader = new WeakReference<ClassLoader>( parent);
			}
			Class<?> c = Class.forName(HTTP_TRACE, true, cl);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable t) {
			Logger.println("A151", 10, "fail to create", t);
		}
		return dummy;
	}
	
	public static IHttpTrace createValve(ClassLoader parent) {
		try {
			if (ConfHook._enable_emb_httpc == false)
				return dummy;
			ClassLoader cl = LoaderManager.getHttpLoader(parent);
			if (cl == null) {
				return dummy;
			}	
			
			if (SystemUtil.IS_JAVA_OVER9()) {
				if (parent != null)
					httpLoader = new WeakReference<ClassLoader>( parent);
			}
			Class<?> c = Class.forName(HTTP_TRACE_VALVE, true, cl);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable t) {
			Logger.println("A151", 10, "fail to create", t);
		}
		return dummy;
	}
	
}

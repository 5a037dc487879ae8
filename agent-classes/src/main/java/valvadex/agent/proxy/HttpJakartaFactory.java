/*
 * Builds the Jakarta-namespace HTTP tracer by loading a named class through the loader
 * LoaderManager supplies for the given parent. When that loader is null or creation fails, it
 * returns dummy, whose wrap yields null. create and createValve differ only in the class name they
 * load. On Java 9 and later, both also record a non-null parent weakly in
 * HttpTraceFactory.httpLoader, a field the non-Jakarta factory also writes.
 */
package valvadex.agent.proxy;

import java.lang.ref.WeakReference;

import valvadex.agent.Logger;
import valvadex.util.SystemUtil;

public class HttpJakartaFactory {

	private static final String HTTP_JAKARTA = "valvadex.xtra.jakarta.HttpTrace";
	private static final String HTTP_VALVE_JAKARTA = "valvadex.xtra.jakarta.HttpValveTrace";
	public static final IHttpTrace dummy = new IHttpTrace() {
		public HttpCtx wrap(Object req, Object res) {
			return null;
		}
	};

	public static IHttpTrace create(ClassLoader parent) {
		try {
			ClassLoader cl = LoaderManager.getHttpJakartaLoader(parent);
			if (cl == null)
				return dummy;
			if (SystemUtil.IS_JAVA_OVER9()) {
				if (parent != null)
					HttpTraceFactory.httpLoader = new WeakReference<ClassLoader>(parent);
			}
			Class<?> c = Class.forName(HTTP_JAKARTA, true, cl);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable t) {
			// Any failure, such as a missing class or one that does not implement IHttpTrace, is
			// logged and falls through to dummy.
			Logger.println("HttpJakartaFactory", 10, "fail to create", t);
		}
		return dummy;
	}

	public static IHttpTrace createValve(ClassLoader parent) {
		try {
			ClassLoader cl = LoaderManager.getHttpJakartaLoader(parent);
			if (cl == null)
				return dummy;
			if (SystemUtil.IS_JAVA_OVER9()) {
				if (parent != null)
					HttpTraceFactory.httpLoader = new WeakReference<ClassLoader>(parent);
			}
			Class<?> c = Class.forName(HTTP_VALVE_JAKARTA, true, cl);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable t) {
			Logger.println("HttpJakartaFactory", 10, "fail to create", t);
		}
		return dummy;
	}
}

package valvadex.agent.counter.task.pools;

import java.lang.reflect.Method;

/**
 * Calls a public no-arg getter of a pool object whose class the agent cannot link to. A missing
 * method throws NoSuchMethodException, which the JBoss collectors tell apart from other failures.
 */
public class PoolObjectReflect {
	public static Object getObject(Object o, String method) throws Exception {
		Method m = o.getClass().getMethod(method);
		try {
			// public methods of a non-public pool class are not callable without this
			m.setAccessible(true);
		} catch (Throwable t) {
		}
		return m.invoke(o);
	}

	/**
	 * A null or non-Number result throws.
	 */
	public static int getInt(Object o, String method) throws Exception {
		return ((Number) getObject(o, method)).intValue();
	}

	/**
	 * Any failure, a missing method included, returns null, the same as a getter that returns
	 * null.
	 */
	public static String getStringNoException(Object o, String method) {
		try {
			Object r = getObject(o, method);
			return r == null ? null : r.toString();
		} catch (Throwable t) {
			return null;
		}
	}
}

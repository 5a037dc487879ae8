package valvadex.agent.util;

import java.lang.reflect.Modifier;

public class ReflectUtil {
	/**
	 * Calls the public no-arg method of that name and returns its number, or -1 when the method is
	 * missing or fails. The method is called through a public class or interface of the object,
	 * since the class itself may be JDK-internal and closed to reflection.
	 */
	public static long getLong(Object target, String noArgMethod) {
		// target must be non-null.
		Number n = call(target.getClass(), target, noArgMethod);
		return n == null ? -1 : n.longValue();
	}

	/** As getLong, with the first of the names that answers, as a double. */
	public static double getDouble(Object target, String... noArgMethods) {
		for (String name : noArgMethods) {
			Number n = call(target.getClass(), target, name);
			if (n != null)
				return n.doubleValue();
		}
		// Also returned when no names are given.
		return -1;
	}

	private static Number call(Class<?> c, Object target, String name) {
		for (; c != null; c = c.getSuperclass()) {
			// Non-public classes are not invoked through; their public supertypes are tried
			// instead.
			if (Modifier.isPublic(c.getModifiers())) {
				try {
					return (Number) c.getMethod(name).invoke(target);
				} catch (Throwable t) {
				}
			}
			// Interfaces are searched recursively, together with their own superinterfaces.
			for (Class<?> i : c.getInterfaces()) {
				Number n = call(i, target, name);
				if (n != null)
					return n;
			}
		}
		return null;
	}
}

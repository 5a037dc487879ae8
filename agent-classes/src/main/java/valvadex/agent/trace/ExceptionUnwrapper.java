package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.util.IntSet;

/**
 * Unwraps known exception wrapper classes and represents the root cause.
 *
 * <p>
 * For example, instead of recording
 * {@code org.springframework.web.util.NestedServletException} as the error, this class
 * records the root cause exception (e.g. {@code NullPointerException}).
 * </p>
 *
 * <p>
 * Unwrapping only proceeds if the exception class is in the known wrapper list.
 * Unknown wrapper classes are kept as-is.
 * </p>
 *
 * <p>Wrapper classes are matched by the hash of their class name.</p>
 */
public final class ExceptionUnwrapper {

	/**
	 * Holds String.hashCode values of class names, so any class whose name has the same hash is
	 * also treated as a wrapper.
	 */
	private static final IntSet KNOWN_WRAPPER_HASHES = new IntSet();
	static {
		KNOWN_WRAPPER_HASHES.putAll(new int[]{
		        // Spring & Servlet
		        "org.springframework.web.util.NestedServletException".hashCode(),
		        "javax.servlet.ServletException".hashCode(),
		        "jakarta.servlet.ServletException".hashCode(),

		        // Spring Kafka
		        "org.springframework.kafka.listener.ListenerExecutionFailedException".hashCode(),

		        // Reflection & Concurrency
		        "java.lang.reflect.InvocationTargetException".hashCode(),
		        "java.lang.reflect.UndeclaredThrowableException".hashCode(),
		        "java.util.concurrent.ExecutionException".hashCode(),
		        "java.util.concurrent.CompletionException".hashCode(),
		});
	}

	private ExceptionUnwrapper() {
	}

	public static Throwable represent(Throwable thro) {
		// With overwrite disabled, the exception is recorded as thrown.
		if (!ConfTrace.trace_exception_handler_overwrite_enabled) return thro;

		return unwrap(thro);
	}

	/**
	 * Unwraps known exception wrapper classes.
	 *
	 * <p>
	 * If an exception's class is registered as a known wrapper, the method
	 * continues to the cause. Unknown exception classes are returned as-is,
	 * even if they have a non-null cause.
	 * </p>
	 *
	 * @param thro the outermost or intermediate throwable
	 */
	static Throwable unwrap(Throwable thro) {
		Throwable c = thro;

		// For example, a ServletException wrapping an InvocationTargetException wrapping a
		// NullPointerException yields the NullPointerException. A RuntimeException wrapping it
		// yields the RuntimeException.
		while (c != null) {
			Throwable cause = c.getCause();
			// Only continue unwrapping if:
			// 1. There is a cause
			// 2. The cause is not self-reference
			// 3. The CURRENT exception is a known wrapper
			if (cause == null ||
					cause == c ||
					!checkKnownWrapper(c.getClass().getName())) {
				break;
			}
			c = cause;
		}
		return c;
	}

	static boolean checkKnownWrapper(String className) {
		// Matches on the name's hash, not the name itself.
		return KNOWN_WRAPPER_HASHES.contains(className.hashCode());
	}
}

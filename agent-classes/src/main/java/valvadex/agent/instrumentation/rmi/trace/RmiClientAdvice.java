package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Called by the rewritten sun.rmi.server.UnicastRef: invoke(Remote,Method,Object[],long) is an
 * outgoing-call step of the current transaction, and marshalCustomCallData sends the caller
 * context the step left on the thread.
 */
public class RmiClientAdvice {
	/**
	 * Holds the payload only between start and end of one invoke; RmiTraceHelper sets it and
	 * removes it.
	 */
	static final ThreadLocal<RmiContextPayload> clientContext = new ThreadLocal<RmiContextPayload>();

	public static Object start(Object unicastRef, Method method) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// A null result gives no step and no payload; end still runs and only clears the
			// thread-local.
			if (!ConfInstrumentation.instrumentation_rmi_enabled || !TraceContext.isActivated(ctx))
				return null;
			if (ConfInstrumentation.debug_instrumentation_rmi_enabled)
				Logger.println("RMI", "client call " + method + " txid=" + ctx.txid);
			return RmiTraceHelper.createHttpcStep(ctx, method, unicastRef, clientContext);
		} catch (Throwable t) {
			// Tracing errors never reach the RMI call; they are logged and the call proceeds
			// without a step.
			Logger.println("RMI", 10, "client start error: " + t);
			return null;
		}
	}

	public static void end(Object stat, Throwable thr) {
		try {
			RmiTraceHelper.finishHttpcStep((HttpcContext) stat, thr, clientContext);
		} catch (Throwable t) {
			Logger.println("RMI", 10, "client end error: " + t);
		}
	}

	/** Every call of this agent carries the payload block, empty when no step is open; RmiServerAdvice.unmarshal reads it. */
	public static void marshal(ObjectOutput out) throws IOException {
		// The block is written only with the key on, and the server reads it only with the key on,
		// so both ends must agree.
		if (ConfInstrumentation.instrumentation_rmi_enabled)
			RmiContextPayload.write(clientContext.get(), out);
	}
}

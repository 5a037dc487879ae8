/*
 * Builds a debug record around one method call. start gathers the class, method signature,
 * receiver type, argument types and caller stack into a buffer and returns it as an opaque handle.
 * end adds the return type and any exception. If the thread has a current context, end adds the
 * text to it as a profile step, and it logs the text either way.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class TraceDebug {
	public static Object start(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		StringBuffer sb = new StringBuffer();
		sb.append("class=").append(className);
		sb.append("\nmethod=").append(methodName).append(methodDesc);
		if (_this != null) {
			sb.append("\nthis=").append(_this.getClass().getName());
		}
		if (arg != null && arg.length > 0) {
			sb.append("\narg=");
			for (int i = 0; i < arg.length; i++) {
				if (i > 0)
					sb.append(",");
				// Only argument class names are written, never values; a null argument shows as
				// null.
				sb.append(arg[i] == null ? "null" : arg[i].getClass().getName());
			}
		}
		sb.append("\nstack=").append(ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2, ". "));

		return sb;
	}

	public static void end(Object stat, Object rtn, Throwable th) {
		if (stat == null) {
			return;
		}
		// The handle must be the buffer from start, or this cast fails.
		StringBuffer sb = (StringBuffer) stat;
		if (rtn != null) {
			sb.append("\nreturn=").append(rtn.getClass().getName());
		}
		if (th != null) {
			sb.append("\nexception=").append(th.getClass().getName()).append(" ").append(th.getMessage());
			sb.append("::: ").append(ThreadUtil.getStackTrace(th.getStackTrace(), 2, ". "));
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			MessageStep m = new MessageStep();
			m.hash = HashUtil.hash("Debug-Method");
			DataTextAgent.MESSAGE.add(m.hash, "Debug-Method");
			m.desc = sb.toString();
			ctx.profile.add(m);
		}

		Logger.println("DEBUG", sb.toString());

	}

}

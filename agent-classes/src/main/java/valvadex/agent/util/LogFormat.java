/*
 * Builds agent log lines: a timestamp, then optional bracketed sections for the object name, the
 * thread (in green) and the caller (in yellow), then the message. Each optional section is
 * controlled by a ConfLog flag. The caller is found by walking a fresh stack trace to the frame
 * just after the agent Logger class.
 */
package valvadex.agent.util;

import valvadex.agent.conf.ConfLog;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;

public class LogFormat {

	protected static final String WHATA_AGENT_LOGGER = "valvadex.agent.Logger";
	protected static final StackTraceElement EMPTY_STACK_ELEMENT = new StackTraceElement("", "", "", 0);

	public static DateTimeHelper dateHelper = DateUtil.helper;
	/**
	 * Returns the frame just after the first Logger frame, which is Logger's caller. The loop
	 * stops one short of the end so i + 1 stays in bounds, and with no Logger frame the shared
	 * empty element comes back.
	 */
	static StackTraceElement extract(Throwable t) {
		StackTraceElement[] se = t.getStackTrace();
		int max = se.length - 1;
		for (int i = 0; i < max; i++) {
			if (WHATA_AGENT_LOGGER.equals(se[i].getClassName())) {
				return se[i + 1];
			}
		}
		return EMPTY_STACK_ELEMENT;
	}
	
	private static String getCaller() {
		Throwable t = new Throwable();
		StackTraceElement se = extract(t);
		// An identity check is enough, since extract returns this exact constant when no caller is
		// found.
		if (se == EMPTY_STACK_ELEMENT) {
			return "";
		}
		// Produces text like "CpuProfile.run(60)": the class name without its package, the method,
		// and the line.
		StringBuilder sb = new StringBuilder();
		sb.append(lastWord(se.getClassName(), '.'));
		sb.append('.').append(se.getMethodName());
		sb.append('(').append(se.getLineNumber()).append(')');
		
		return sb.toString();
	}
	
	/**
	 * Splits on '.' regardless of c. E.g. "valvadex.agent.util.LogFormat" gives "LogFormat", and a
	 * name with no dot, or only a leading one, is returned whole.
	 */
	private static char[] lastWord(String s, char c) {
		int x = s.lastIndexOf('.');
		if (x > 0) {
			x++;
			char[] out = new char[s.length() - x];
			s.getChars(x, s.length(), out, 0);
			return out;
		} else {
			return s.toCharArray();
		}
	}
	/**
	 * Prints "[LogFormat]" as a quick check of lastWord.
	 */
	public static void main(String[] args) {
		String nm = LogFormat.class.getName();
		char []o = lastWord(nm, '.');
		StringBuilder b = new StringBuilder();
		b.append(o);
		System.out.println("["+b+"]");
	}
	
	/**
	 * Same layout as the two-argument build, plus "(id) " just before the message.
	 */
	public static String build(String oname, String id, String message) {
		StringBuilder sb = new StringBuilder(151);
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(oname).append("]");
		}
		if (ConfLog.log_thread_enabled) {
			sb.append("[").append("\u001b[32m").append(Thread.currentThread().getName()).append("\u001b[0m").append("]");
		}
		if (ConfLog.log_caller_enabled) {
			sb.append("[").append("\u001b[33m").append(getCaller()).append("\u001b[0m").append("] ");
		}
		sb.append("(").append(id).append(") ").append(message);
		return sb.toString();
	}
	
	public static String build(String oname, String message) {
		StringBuilder sb = new StringBuilder(51);
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			sb.append("[").append(oname).append("]");
		}
		if (ConfLog.log_thread_enabled) {
			sb.append("[").append("\u001b[32m").append(Thread.currentThread().getName()).append("\u001b[0m").append("]");
		}
		if (ConfLog.log_caller_enabled) {
			sb.append("[").append("\u001b[33m").append(getCaller()).append("\u001b[0m").append("] ");
		}
		
		sb.append(message);
		return sb.toString();
	}
}

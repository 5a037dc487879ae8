/*
 * Maps a configured mode name to an int constant, and derives a name string from a method's
 * argument array for the string and arg modes.
 */
package valvadex.agent.conf.util;

public class ServiceNameMode {
	public static final int CLASS_METHOD = 0;
	public static final int CLASS = 1;
	public static final int METHOD = 2;
	public static final int FIRST_STRING = 3;
	public static final int ARG_INDEX = 4;
	public static final int FULL = 5;
	public static final int RETURN = 6;

	/**
	 * Any unrecognised name falls back to 0, the same as "classmethod".
	 */
	public static int getMode(String name) {
		if (name.equals("classmethod")) {
			return CLASS_METHOD;
		} else if (name.equals("full")) {
			return FULL;
		} else if (name.equals("class")) {
			return CLASS;
		} else if (name.equals("method")) {
			return METHOD;
		} else if (name.equals("string")) {
			return FIRST_STRING;
		} else if (name.equals("arg")) {
			return ARG_INDEX;
		} else if (name.equals("return")) {
			return RETURN;
		}
		return 0;
	}

	public static String getFirstString(Object[] arg) {
		if (arg == null)
			return "none";
		for (int i = 0; i < arg.length; i++) {
			// Only arguments whose runtime class is exactly String qualify; the first one found is
			// returned, or "none" if there is none.
			if (arg[i] != null && arg[i].getClass() == String.class) {
				return (String) arg[i];
			}
		}
		return "none";
	}

	public static String getIndex(int x, Object[] arg) {
		// For example, x=2 with three arguments yields arg[2].toString(), while with two arguments
		// it yields "none".
		if (arg == null || arg.length <= x)
			return "none";
		return arg[x].toString();
	}
}

package valvadex.agent.trace;

/** The hooked method and the arguments of one call, handed to helpers and plug-in scripts. */
public class HookArgs {
	public String class1;
	public String method;
	public Object this1;
	public Object[] args;
	public Object returnValue;

	/**
	 * desc is accepted but not kept.
	 */
	public HookArgs(String class1, String method, String desc, Object this1, Object[] args) {
		this.class1 = class1;
		this.method = method;
		this.this1 = this1;
		this.args = args;
	}

	/** The first String argument of the call, or def when there is none. */
	public String getFistStringArg(String def) {
		// A null args array gives def; null arguments are skipped.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String)
					return (String) args[i];
			}
		}
		return def;
	}
}

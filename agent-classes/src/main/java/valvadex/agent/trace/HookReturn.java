package valvadex.agent.trace;

/** The hooked method and the value one call returned, handed to the TraceHelperEnd plug-in. */
public class HookReturn {
	public String class1;
	public String method;
	public String desc;
	public Object this1;
	public Object return1;

	public HookReturn(String class1, String method, String desc, Object this1, Object return1) {
		this.class1 = class1;
		this.method = method;
		this.desc = desc;
		this.this1 = this1;
		this.return1 = return1;
	}

	/**
	 * Getters for the same fields, for plug-in scripts.
	 */
	public Object getReturn() {
		return return1;
	}

	public String getMethodName() {
		return method;
	}
}

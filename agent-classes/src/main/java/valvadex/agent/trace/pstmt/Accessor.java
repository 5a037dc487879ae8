/*
 * Wraps a subclass's reflective SQL lookup so that the first failure logs the error and disables
 * this accessor for good; every later call then returns null.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Logger;

public abstract class Accessor {
	protected boolean enabled = true;
	abstract public String name();

	abstract protected String get(Object pstmt) throws Exception;

	public String getSql(Object pstmt) {
		try {
			if (enabled == false) {
				return null;
			}
			return get(pstmt);
		} catch (Throwable e) {
			enabled = false;
			Logger.println("A137", 10, this.getClass().getName() + " : "
					+ e);
			return null;
		}
	}
}

/*
 * Registers itself with LeakTracer on creation, and close() removes it from its bucket so the
 * bucket's finalizer does not report it.
 */
package valvadex.agent.util;

import valvadex.lang.step.Step;

public class LeakableObject {

	public LeakTracer parent;

	public int pidx;

	public LeakErrorData error;

	public LeakableObject(Error exception, int dbc, int service, long startTime, Step[] profile, boolean isStackTrace) {
		LeakTracer.add(this);
		
		error = new LeakErrorData(exception, dbc, service, profile, isStackTrace);
	}

	/**
	 * Clearing the slot is what marks the object as properly released.
	 */
	public void close() {
		parent.bucket[pidx] = null;
	}

}

/*
 * Base type for a collection step; subclasses gather metrics and send them in process.
 */
package valvadex.perfx.java;

public abstract class IAction {
	public abstract void process();
}

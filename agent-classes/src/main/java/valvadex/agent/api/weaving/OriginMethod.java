package valvadex.agent.api.weaving;

/**
 * Inside a weave method, stands for the original body of the woven method; the weaver replaces the
 * call with a call to the renamed original.
 */
public class OriginMethod {
	/**
	 * Returns null only if run unwoven; T takes whatever type the caller assigns it to.
	 */
	public static <T> T call() {
		return null;
	}
}

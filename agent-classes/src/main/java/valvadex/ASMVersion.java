package valvadex;

/** Version of the ASM library relocated into the agent, from the build (see Version). */
public class ASMVersion {
	/**
	 * Empty when the build did not fill the asm key or the resource is missing.
	 */
	public static String version = Version.get("asm", "");
}

/*
 * Shared parameter-type and argument arrays: none, one String, one boolean.
 */
package valvadex.agent.plugin;

public class Wrapper {
	public static Class[] arg_c = new Class[] {};
	public static Object[] arg_o = new Object[] {};
	public static Class[] arg_c_s = new Class[] { String.class };
	public static Class[] arg_c_z = new Class[] { boolean.class };
}

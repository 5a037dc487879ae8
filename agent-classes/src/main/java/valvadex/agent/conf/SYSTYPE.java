/*
 * Distinct byte codes for system types; the values run from 1 to 8 and skip 6.
 */
package valvadex.agent.conf;

public class SYSTYPE {
	public static final byte NONE = 1;
	public static final byte ECS = 2;
	public static final byte KUBE = 3;
	public static final byte LINUX = 4;
	public static final byte JMX = 5;
	public static final byte SIGAR = 7;
	public static final byte OSHI = 8;
}

/*
 * Shared constants: three TIME_ values (0, 3 and 8) and byte codes 0 to 4 that tell statistic
 * kinds apart.
 */
package valvadex.agent.counter.task;

public class ActDef {
	public static final int TIME_0 = 0;
	public static final int TIME_3 = 3;
	public static final int TIME_8 = 8;
	
	public static final byte STAT_METHOD=0;
	public static final byte STAT_SQL=1;
	public static final byte STAT_HTTPC=2;
	public static final byte STAT_DBC=3;
	public static final byte STAT_SOCKET=4;

}

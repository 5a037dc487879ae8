/*
 * Byte codes for database kinds: ALL is 0, the named engines run from 1 to 14, and AUTOSCALE
 * stands apart at 100.
 */
package valvadex.lang.pack;

public class DBEnum {
	public final static byte ALL = 0;
	public final static byte ORACLE = 1;
	public final static byte POSTGRESQL = 2;
	public final static byte MYSQL = 3;
	public final static byte MSSQL = 4;
	public final static byte TIBERO = 5;
	public final static byte CUBRID = 6;
	public final static byte ALTIBASE = 7;
	public final static byte DB2 = 8;
	public final static byte SAP_ASE = 9;
	public final static byte MONGO = 10;
	public final static byte REDIS = 11;
	public final static byte SAP_IQ = 12;
	public final static byte ORACLE_DMA = 13;
	public final static byte SINGLESTORE = 14;

	/**
	 * Placed at 100, outside the consecutive 0-14 run used for the engines above.
	 */
	public static final byte AUTOSCALE = 100;
}

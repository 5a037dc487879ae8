package valvadex.agent.asm.util;

public class AsmSQL {
	
	public static String valvadex = "valvadex"; //to get transfer connection
	public static String valvadex_dbtype = "valvadex_dbtype";//to get dbtype
	public static String ok = "ok";
	public static ThreadLocal<Integer> conMap = new ThreadLocal<Integer>();
	public static String nativeSQL(Object con, String arg, int dbtype){
		// Compared by reference, so only the exact String instance in valvadex or valvadex_dbtype
		// matches; an equal string built elsewhere falls through to null.
		if (valvadex == arg) {
			// Records the identity hash of the connection for the calling thread only.
			conMap.set(new Integer(System.identityHashCode(con)));
			return ok;
		}else if(valvadex_dbtype == arg){
			return Integer.toString(dbtype);
		}
		return null;
	}
}

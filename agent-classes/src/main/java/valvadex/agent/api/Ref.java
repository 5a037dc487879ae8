/*
 * Holds public static slots of several types, a ThreadLocal and a synchronized Hashtable, shared
 * process-wide by whatever code reads or writes them.
 */
package valvadex.agent.api;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class Ref {
	public static ThreadLocal t = new ThreadLocal();
	
    public static int i;
    public static long n;
    public static float f;
    public static String s;
    public static Class c;
    public static Object o;
    public static WeakReference w;
    
    public static Hashtable h = new Hashtable();
}

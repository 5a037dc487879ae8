/*
 * Groups leakable objects into buckets of ten. When a bucket is finalized, it reports every object
 * still registered in it.
 */
package valvadex.agent.util;

public class LeakTracer{
	private static final int MAX_BUCKET = 10;
	private int pos = 0;
	
	public LeakableObject[] bucket = new LeakableObject[MAX_BUCKET];
	
	/**
	 * Any slot still filled when this tracer is collected belongs to an object that was never
	 * closed, so its error data is queued on AsyncRunner.
	 */
	protected void finalize() throws Throwable {
		for (int i = 0; i < MAX_BUCKET; i++) {
			if (bucket[i] != null) {
				LeakErrorData m = bucket[i].error;				
				AsyncRunner.getInstance().add(m);
			}
		}
	}
	
	private static LeakTracer trace = new LeakTracer();

	/**
	 * Stores the object in the current bucket and records its slot. After the tenth object a fresh
	 * tracer takes over, and the full one is left reachable only through its objects' parent
	 * links.
	 */
	public static synchronized void add(LeakableObject obj) {
		trace.bucket[trace.pos] = obj;
		obj.parent = trace;
		obj.pidx = trace.pos;
		trace.pos++;
		if (trace.pos >= MAX_BUCKET) {
			trace = new LeakTracer();
		}
	}	
}

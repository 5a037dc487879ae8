/*
 * Tests a URL against the trace_ignore_url_prefix prefixes and remembers each result by hash. A
 * listener added at class load replaces the prefix array and empties the result cache whenever the
 * configured text differs from the last value seen.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.IntIntLinkedMap;

public class IgnoreUrlCheck {
	protected static Configure conf = Configure.getInstance();
	public static IntIntLinkedMap urlIgnorePrefixSet = new IntIntLinkedMap();
	
	public static String _old_value =null;
	/**
	 * This calls toStringArray during static initialization, which relies on conf being assigned
	 * on the line above.
	 */
	public static String[] trace_ignore_url_prefix_array = toStringArray();
	static{
		_old_value = conf.trace_ignore_url_prefix;
		
		ConfObserver.add(IgnoreUrlCheck.class.getName(), new Runnable() {
			public void run() {
				String tmp = conf.trace_ignore_url_prefix;
				if(!CompareUtil.equals(_old_value,tmp)){
					urlIgnorePrefixSet.clear();
					
					trace_ignore_url_prefix_array = toStringArray();
				}
				_old_value=tmp;
			}
		});
		
	}
	/**
	 * A nonzero cached value decides by its sign. On a miss, an empty prefix array stores -1 and
	 * returns false. On a miss, url must also be non-null.
	 */
	public static boolean isIgnoreUrl(int hash, String url) {
		int hashInt = urlIgnorePrefixSet.get(hash);
		if (hashInt != 0) {
			return hashInt > 0;
		}

		// url 을 체크해서 origin_url의 앞부문이 trace_ignore_url_prefix에 등록된 값인지 확인
		String tmp[] = trace_ignore_url_prefix_array;

		for (int i = 0; i < tmp.length; i++) {
			if (url.startsWith(tmp[i])) {
				urlIgnorePrefixSet.put(hash, 1);
				return true;
			}
		}
		urlIgnorePrefixSet.put(hash, -1);
		return false;
	}
	/**
	 * Splits the setting on commas, so "/health,/static" yields the two prefixes "/health" and
	 * "/static".
	 */
	public static String [] toStringArray(){
		return conf.toStringSet(conf.getValue("trace_ignore_url_prefix"), ",").getArray();
	}
}

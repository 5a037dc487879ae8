/*
 * Gives plugin code helpers tied to one plugin id: logging under that id, reflective reads of
 * public fields and calls of public methods, null-tolerant conversions and identity hashes, JSON
 * from public fields, background shell commands and ANSI colouring. The reflective helpers never
 * throw; a failure is logged at level 10 with the concrete class name and returns null.
 */
package valvadex.agent.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.util.AsyncRunner;
import valvadex.org.json.JSONObject;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.HashUtil;
import valvadex.util.RunExec;
import valvadex.util.StringUtil;

public class AbstractPlugin {
	public final String id;
	
	/**
	 * Plain public state with no logic here; interval is written only through $interval.
	 */
	public long lastModified;
	public long interval;

	public AbstractPlugin(String id) {
		this.id = id;
	}

	public void log(Object c) {
		Logger.info(id, c==null?"null":c.toString());
		
	}
	public void println(Object c) {
		System.out.println(c);
	}
	
	/**
	 * getField sees only public fields, inherited ones included, so a missing or non-public field
	 * is logged and gives null.
	 */
	public Object field(Object o, String field) {
		if (o == null) {
			return null;
		}
		try {
			Field f = o.getClass().getField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (Throwable e) {
			Logger.println(id,10, this.getClass().getName() + " " + e);
			return null;
		}

	}
	
	public Object method(Object o, String method) {
		if (o == null) {
			return null;
		}
		try {
			// Looks the method up with Wrapper.arg_c as parameter types and calls it with
			// Wrapper.arg_o, so only a public method matching that signature is found.
			Method m = o.getClass().getMethod(method,Wrapper.arg_c );
			m.setAccessible(true);
			return m.invoke(o, Wrapper.arg_o);
		} catch (Throwable e) {
			Logger.println(id,10, this.getClass().getName() + " " + e);
			return null;
		}
	}
	public Object method(Object o, String method, String param) {
		if (o == null) {
			return null;
		}
		try {
			// Only a public method taking exactly one String matches.
			Method m = o.getClass().getMethod(method,Wrapper.arg_c_s );
			return m.invoke(o,param);
		} catch (Throwable e) {
			Logger.println(id,10, this.getClass().getName() + " " + e);
			return null;
		}
	}
	
	public String toString(Object o) {
		return o==null?null:o.toString();
	}
	public String toString(Object o, String def) {
		return o==null?def:o.toString();
	}
	
	public int syshash(Object o) {
		if (o == null) return 0;
		return System.identityHashCode(o);
	}
	/**
	 * An index at or past the end of hook.args gives 0, as does a null element; otherwise it is
	 * the element's identity hash.
	 */
	public int syshash(HookArgs hook, int x) {
		if ( x >= hook.args.length )
			return 0;
		return syshash( hook.args[x]);
	}
	public int syshash(HookArgs hook) {
		if ( hook == null || hook.this1 == null )
			return 0;
		return syshash(hook.this1);
	}
	
	public  int cint(Object o) {
		return CastUtil.cint(o);
	}
	public float cfloat(Object o) {
		return CastUtil.cfloat(o);
	}
	
	public String cString(Object o) {
		return CastUtil.cString(o);
	}
	
	public long clong(Object o) {
		return CastUtil.clong(o);
	}
	
	public double cdouble(Object o) {
		return CastUtil.cdouble(o);
	}
	
	public void $interval(long interval) {
		this.interval = interval;
	}
	
	
	public String desc(Object o) {
		if (o == null) {
			return "null";
		}
		return ClassUtil.getClassDescription(o.getClass(), true);
	}

	/**
	 * Renders only public fields; a field whose read throws adds an _error_ entry, so with several
	 * failures the last one is kept.
	 */
	public static String toJson(Object obj) {
		if (obj == null) {
			return "{}";
		}
		Class cls = obj.getClass();
		JSONObject j = new JSONObject();
		Field[] f = cls.getFields();
		for (int i = 0; i < f.length; i++) {
			try {
				f[i].setAccessible(true);
				Object o = f[i].get(obj);
				j.put(f[i].getName(), o);
			} catch (Exception e) {
				j.put("_error_", e);
			}
		}
		return j.toString();
	}
	public long hash64(String id) {
		return HashUtil.hash64(id);
	}
	/**
	 * getBytes uses the platform default charset, so the hash can differ between JVMs with
	 * different default encodings.
	 */
	public  int hash(String id) {
		if ( id == null ) 
			return 0;
		return HashUtil.hash(id.getBytes());
	}

	public void shell(final String cmd, final String env) {
		// Returns at once; the command runs later on the AsyncRunner, env is passed to setEnv as
		// comma-separated tokens, and no result comes back.
		AsyncRunner.getInstance().add(new Runnable() {
			@Override
			public void run() {
				RunExec run = new RunExec(cmd);
				if ( env!=null) {
					run.setEnv(StringUtil.tokenizer(env,","));
				}
				run.exec();
			}
		});
	}
	
	public String red(String s) {
		return AnsiPrint.red(s);
	}
	public String green(String s) {
		return AnsiPrint.green(s);
	}
	public String yellow(String s) {
		return AnsiPrint.yellow(s);
	}
}

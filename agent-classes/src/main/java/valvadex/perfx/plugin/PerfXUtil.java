package valvadex.perfx.plugin;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.api.Repository;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Static helpers for plugin code: config lookups, a shared key-value repository, sending
 * TagCountPack data, and copying values into a pack by type. Numbers keep double, float or long
 * form, booleans become text, dates become epoch milliseconds, and ObjectName values are split
 * into tags from their key properties. The variants differ in which pack method receives each
 * value and whether strings are truncated.
 */
public class PerfXUtil {

	public static String conf(String key) {
		return Configure.getInstance().getValue(key);
	}

	public static Object get(String key) {
		return Repository.get(key);
	}

	public static void put(String key, Object val) {
		Repository.put(key, val);
	}

	public static void remove(String key) {
		Repository.remove(key);
	}

	/**
	 * A zero time is filled with the current time, then the time is cut to a whole second before
	 * sending, e.g. 12345 becomes 12000.
	 */
	public static void send(TagCountPack p) {
		if (p.time == 0) {
			p.time = DateUtil.currentTime();
		}
		p.time = p.time / 1000 * 1000;
		DataPackSender.send(p);
	}

	public static void send(TagCountPack p, int oid) {
		p.originOid = oid;
		send(p);
	}

	/**
	 * Unlike setAttr, numbers go through add instead of put, and other values become tags from
	 * toString without truncation; null values and empty strings add nothing.
	 */
	public static void addAttr(TagCountPack p, String name, Object value) {
		if (value == null)
			return;
		if (value instanceof Number) {
			Number n = (Number) value;
			if (value instanceof Double)
				p.add(name, n.doubleValue());
			else if (value instanceof Float)
				p.add(name, n.floatValue());
			else
				p.add(name, n.longValue());
		} else if (value instanceof Boolean) {
			p.put(name, value.toString());
		} else if (value instanceof Date) {
			p.put(name, ((Date) value).getTime());
		} else if (value instanceof ObjectName) {
			setObjProp(p, (ObjectName) value);
		} else {
			String v = value.toString();
			if (StringUtil.isNotEmpty(v))
				p.putTag(name, v);
		}
	}

	/**
	 * Other values are rendered by ArrayUtil.toString and stored with put after passing through
	 * StringUtil.truncate with perfx_java_value_limit and "...".
	 */
	public static void setAttr(TagCountPack p, String name, Object value) {
		if (value == null)
			return;
		if (value instanceof Number) {
			Number n = (Number) value;
			if (value instanceof Double)
				p.put(name, n.doubleValue());
			else if (value instanceof Float)
				p.put(name, n.floatValue());
			else
				p.put(name, n.longValue());
		} else if (value instanceof Boolean) {
			p.put(name, value.toString());
		} else if (value instanceof Date) {
			p.put(name, ((Date) value).getTime());
		} else if (value instanceof ObjectName) {
			setObjProp(p, (ObjectName) value);
		} else {
			String v = ArrayUtil.toString(value);
			if (StringUtil.isNotEmpty(v))
				p.put(name, StringUtil.truncate(v, ConfPerfX.perfx_java_value_limit, "..."));
		}
	}

	public static void setObjProp(TagCountPack p, ObjectName o) {
		if (o == null)
			return;
		// Each key property of the name becomes a tag; an exception stops the copying silently,
		// and tags already added stay.
		try {
			Hashtable<String, String> h = o.getKeyPropertyList();
			for (Enumeration<String> en = h.keys(); en.hasMoreElements();) {
				String key = en.nextElement();
				String val = h.get(key);
				p.putTag(key, val);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Like the three-argument setAttr, but strings become tags rather than plain values, and an
	 * ObjectName is expanded only when objNameTagEnabled is true, skipping keys in ignore.
	 */
	public static void setAttr(TagCountPack p, String name, Object value, boolean objNameTagEnabled, StringSet ignore) {
		if (value == null)
			return;
		if (value instanceof Number) {
			Number n = (Number) value;
			if (value instanceof Double)
				p.put(name, n.doubleValue());
			else if (value instanceof Float)
				p.put(name, n.floatValue());
			else
				p.put(name, n.longValue());
		} else if (value instanceof Boolean) {
			p.put(name, value.toString());
		} else if (value instanceof Date) {
			p.put(name, ((Date) value).getTime());
		} else if (value instanceof ObjectName) {
			if (objNameTagEnabled)
				setObjProp(p, (ObjectName) value, ignore);
		} else {
			String v = ArrayUtil.toString(value);
			if (StringUtil.isNotEmpty(v))
				p.putTag(name, StringUtil.truncate(v, ConfPerfX.perfx_java_value_limit, "..."));
		}
	}

	public static void setObjProp(TagCountPack p, ObjectName o, StringSet ignore) {
		if (o == null)
			return;
		try {
			Hashtable<String, String> h = o.getKeyPropertyList();
			for (Enumeration<String> en = h.keys(); en.hasMoreElements();) {
				String key = en.nextElement();
				// A null ignore set skips nothing.
				if (ignore != null && ignore.hasKey(key))
					continue;
				String val = h.get(key);
				p.putTag(key, val);
			}
		} catch (Exception e) {
		}
	}
}

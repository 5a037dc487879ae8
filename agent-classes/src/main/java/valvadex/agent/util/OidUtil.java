/*
 * Collects named values such as ip, hostname, port, pid, type and cmd0-cmd9 in oidParam, then
 * fills a {key} pattern from them to form an object name. stime is static, so every instance in
 * the class loader shares one start-time value.
 */
package valvadex.agent.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

public class OidUtil {
	protected static String stime = null;

	/**
	 * Derives the numeric object id from the name using HashUtil.hash.
	 */
	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}
	public void setIp(String ip) {
		ip = ip.replace('.', '-');
		String[] ips = StringUtil.split(ip, '-');
		oidParam.put("ip", ip);
		for (int x = 0; x < ips.length; x++) {
			oidParam.put("ip" + x, ips[x]);
		}
	}

	public void setHostName(String hostName) {
		oidParam.put("hostname", hostName);
	}

	public void setPort(int port) {
		oidParam.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		oidParam.put("pid", Integer.toString(pid));
	}

	public void setType(String type) {
		oidParam.put("type", type);
	}

	public void setAttr(String key, String value) {
		oidParam.put(key, value);
	}

	/** oid를 만드는데 사용된 기본값 */
	public Map<String, String> oidParam = new TreeMap<String, String>();

	/**
	 * For each key that has not been set, the lookup falls back to a system property, then an
	 * environment variable, and finally the key name itself.
	 */
	public String mkOname(String pattern) {
		if (stime == null) {
			// The time is reduced modulo Integer.MAX_VALUE so it fits an int, then written as
			// base-32 text; it is computed once and reused.
			stime = Hexa32.toString32((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
		}

		oidParam.put("stime", stime);

		ParamText p = new ParamText(pattern, "{", "}");
		List<String> keyList = p.getKeyList();
		for (String key : keyList) {
			if (!oidParam.containsKey(key)) {
				if (System.getProperty(key) != null) {
					oidParam.put(key, System.getProperty(key));
				} else if (System.getenv(key) != null) {
					oidParam.put(key, System.getenv(key));
				} else {
					oidParam.put(key, key);
				}
			}
		}
		return p.getText(oidParam);
	}

	public String toString(int oid) {
		return Integer.toString(oid);
	}

	public void setCmd(String cmd) {
		String[] cmds;
		if (StringUtil.isEmpty(cmd)) {
			cmds = new String[0];
		} else {
			cmds = StringUtil.tokenizer(cmd, " ");
		}
		// Always defines cmd0 to cmd9: missing tokens become empty, and tokens past the tenth are
		// dropped.
		for (int i = 0; i < 10; i++) {
			if (i < cmds.length) {
				oidParam.put("cmd" + i, cmds[i]);
			} else {
				oidParam.put("cmd" + i, "");
			}
		}
	}

	public void setSysProperties() {

	}

}

/*
 * Gathers the running agent's identity and environment into a MapValue for reporting. It includes
 * the codes and names from SecurityMaster, host name, addresses, CPU count, process id, and
 * container id. Object kind and node are added when set, along with version and build. getLocalIp
 * supplies the comma-joined list of interface addresses.
 */
package valvadex.agent.control;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.value.MapValue;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;

public class AgentDataHelp {
	public static MapValue getinfo() {
		Configure conf = Configure.getInstance();
		SecurityMaster se = SecurityMaster.getInstance();
		MapValue m = new MapValue();
		m.put("pcode", se.PCODE);
		m.put("oid", se.OID); // oid
		m.put("oname", se.ONAME); // objName
		m.put("start_time", SysJMX.getStartTime());

		m.put("host_name", SysJMX.getHostName());
		// The interface list is sent as local_ip only when it is non-empty; an empty or null
		// result falls back to the ip key built from SecurityMaster's IP.
		String addr = getLocalIp();
		if (addr != null && addr.length() > 0) {
			m.put("local_ip", addr);
		} else {
			m.put("ip", IPUtil.toString(se.IP));
		}
		m.put("cpu_cores", Runtime.getRuntime().availableProcessors());
		m.put("pid", SysJMX.getProcessPID());
		if (KubeUtil.container_id != null) {
			m.put("container_id", KubeUtil.container_id);
		}

		// The okind and onode pairs are added only when their numeric ids are nonzero.
		if (conf.OKIND != 0) {
			m.put("okind", conf.OKIND);
			m.put("okind_name", conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			m.put("onode", conf.ONODE);
			m.put("oname_name", conf.ONODE_NAME);
		}

		m.put("version", Version.getVersion());
		m.put("build", Version.getBuild());
		return m;
	}

	/**
	 * Collects the IPv4 addresses of every interface that is up and not loopback, leaves out
	 * loopback addresses, and joins them with commas in enumeration order, so two addresses give
	 * "first,second". Returns an empty string when none qualify, and null when any Throwable is
	 * thrown while querying.
	 */
	public static String getLocalIp() {
		try {
			List<String> out = new ArrayList<String>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				if (iface.isLoopback() || !iface.isUp())
					continue;

				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress addr = addresses.nextElement();
					if (addr instanceof Inet4Address) {
						if (addr.isLoopbackAddress() == false) {
							out.add(addr.getHostAddress());
						}
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (String s : out) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			return sb.toString();
		} catch (Throwable e) {
			;
		}
		return null;
	}
}

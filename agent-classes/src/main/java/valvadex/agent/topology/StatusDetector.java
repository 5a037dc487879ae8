/*
 * Builds a NODE that describes this Java process's TCP topology. process runs netstat, and parse
 * turns each tcp line into a listen entry or an outbound entry on the node. process then adds the
 * type, server kind, time, IP, PID and process name. localIps supplies the machine's non-loopback
 * IPv4 addresses, which parse hands to NODE.addListen with each listening address. A skipped or
 * failed netstat, or a parse error, still yields a node that carries those process attributes.
 */
package valvadex.agent.topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.boot.ProcessTypeDetector;
import valvadex.lang.topology.NODE;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;

public class StatusDetector {
	public NODE process() {
		String stat = netstat();
		NODE node;
		if (StringUtil.isEmpty(stat)) {
			node = new NODE();
		} else {
			// A parse exception is printed and replaced by an empty node, so the attributes below
			// are still added.
			try {
				node = parse(stat);
			} catch (Exception e) {
				node = new NODE();
				e.printStackTrace();
			}
		}
		node.attr.put("type", "java");
		// The type id from ProcessTypeDetector.findType is looked up in JavaTypeEnum.values to get
		// the name stored under was.
		String was = JavaTypeEnum.values.get(ProcessTypeDetector.findType());
		node.attr.put("was", was);

		node.attr.put("time", DateUtil.now());
		int ip = SecurityMaster.getInstance().IP;
		node.attr.put("ip", IPUtil.toString(ip));
		node.attr.put("pid", SysJMX.getProcessPID());
		node.attr.put("pname", SysJMX.getProcessName());
		return node;
	}

	/**
	 * Returns the command's whole stdout as a string. Returns "" on Windows, where no command
	 * runs, or null if starting or reading the process throws.
	 */
	protected static String netstat() {
		String cmd = null;
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;
		try {
			// On Linux -t, and on macOS -p tcp, both limit the output to TCP sockets.
			cmd = "netstat -an -t";
			if (SystemUtil.IS_MAC) {
				cmd = "netstat -an -p tcp";
			} else if (SystemUtil.IS_WINDOWS) {
				return "";
			}
			Process process = Runtime.getRuntime().exec(cmd);
			is = process.getInputStream();
			os = process.getOutputStream();
			es = process.getErrorStream();

			// Only stdout is read; the output and error streams are never read, only closed in the
			// finally block.
			byte[] isBytes = FileUtil.readAll(is);

			// Decoded with the platform default charset.
			return new String(isBytes);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		} finally {
			FileUtil.close(is);
			FileUtil.close(os);
			FileUtil.close(es);
		}
	}

	/**
	 * Reads the text line by line and passes each line starting with tcp (tcp and tcp6 on Linux)
	 * to the per-line overload; header lines are skipped.
	 */
	protected NODE parse(String netstat) throws IOException {

		NODE node = new NODE();
		StringSet localIPs = localIps();

		BufferedReader r = new BufferedReader(new StringReader(netstat));
		String line = r.readLine();
		while (line != null) {
			if (line.startsWith("tcp")) {
				parse(node, line, localIPs);
			}
			line = r.readLine();
		}

		return node;
	}

	private void parse(NODE n, String line, StringSet localIPs) {
		String[] tokens = StringUtil.tokenizer(line, "\t\n ");
		if (line.startsWith("tcp") == false) {
			return;
		}
		if ("LISTEN".equals(tokens[5])) {
			n.addListen(localIPs, tokens[3]);
		} else {
			n.addOutter(tokens[3], tokens[4]);
		}
	}

	/**
	 * Collects the host address of every non-loopback IPv4 address on every interface; any error
	 * during enumeration is swallowed and the addresses gathered so far are returned.
	 */
	private static StringSet localIps() {
		StringSet ipSet = new StringSet();
		try {
			Enumeration<NetworkInterface> intfEnum = null;
			intfEnum = NetworkInterface.getNetworkInterfaces();
			while (intfEnum.hasMoreElements()) {
				NetworkInterface intf = intfEnum.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						ipSet.put(inetAddress.getHostAddress());
					}
				}
			}

		} catch (Throwable e) {
		}
		return ipSet;
	}

	/**
	 * Prints the node built for the current JVM.
	 */
	public static void main(String[] args) {
		System.out.println(new StatusDetector().process());

	}
}

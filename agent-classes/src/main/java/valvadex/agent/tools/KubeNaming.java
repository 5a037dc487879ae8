package valvadex.agent.tools;

import java.io.File;
import java.io.FileInputStream;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Pod-scoped default object naming for micro-service instances.
 *
 * Pod names can collide across namespaces, so the {@code podhash} variable embeds a short hash of
 * "ns/pod-name" to keep two pods with the same name in different namespaces distinct.
 *
 * The namespace lookup is best-effort, in priority order:
 *  1. env POD_NAMESPACE
 *  2. /var/run/secrets/kubernetes.io/serviceaccount/namespace
 *  3. /etc/resolv.conf search line
 *  4. otherwise: pod-name only
 */
public class KubeNaming {

	private static final String SA_NAMESPACE_FILE = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
	private static final String RESOLV_CONF_FILE = "/etc/resolv.conf";
	private static boolean nsResolved = false;
	private static String namespace = null;

	/**
	 * Resolves the pod namespace (cached). Returns null when not running in a detectable k8s
	 * pod. The reason string is logged to speed up field debugging.
	 */
	public static synchronized String resolveNamespace() {
		// Resolved once per JVM, and a null result is cached too, so later calls never retry the
		// lookup.
		if (nsResolved)
			return namespace;
		nsResolved = true;
		StringBuilder why = new StringBuilder();
		String ns = readEnv("POD_NAMESPACE");
		String source = "env POD_NAMESPACE";
		// Reasons are recorded only for sources that gave no value, and go to the log only when
		// all three fail.
		addReason(why, source, ns, "empty");
		if (StringUtil.isEmpty(ns)) {
			String[] out = readNamespaceFile();
			ns = out[0];
			source = "serviceaccount";
			addReason(why, source, ns, out[1]);
		}
		if (StringUtil.isEmpty(ns)) {
			String[] out = readResolvConfNamespace();
			ns = out[0];
			source = "resolv.conf";
			addReason(why, source, ns, out[1]);
		}
		if (StringUtil.isEmpty(ns)) {
			namespace = null;
			Logger.println("KubeNaming",
					"pod namespace not resolved (" + why + "). podhash uses pod name only");
		} else {
			namespace = ns;
			Logger.println("KubeNaming", "pod namespace=" + ns + " source=" + source);
		}
		return namespace;
	}

	/** Appends the failure reason for a lookup source - prints why when namespace is not found */
	private static void addReason(StringBuilder why, String source, String value, String reason) {
		if (StringUtil.isNotEmpty(value))
			return;
		if (why.length() > 0)
			why.append(", ");
		why.append(source).append('=').append(reason);
	}

	/**
	 * Hex hash of "ns/pod-name" ("pod-name" when namespace unknown).
	 * Returns null when the pod name is unknown.
	 * Falls back to null on failure so the legacy pattern is used (oname is never broken).
	 */
	public static String podHash(Configure conf) {
		// Example key: namespace "shop" and pod "web-1" hash "shop/web-1"; with no namespace only
		// "web-1" is hashed.
		String pod = Configure.POD_NAME;
		if (StringUtil.isEmpty(pod))
			return null;
		String hex = null;
		try {
			String ns = null;
			// With namespace lookup disabled, the hash depends on the pod name alone.
			if (conf.micro_oname_namespace_enabled)
				ns = resolveNamespace();
			// null namespace (detection failed) -> hash on pod-name only
			String key = (ns == null) ? pod : ns + "/" + pod;
			hex = Integer.toHexString(HashUtil.hash(key));
		} catch (Throwable t) {
			Logger.println("KubeNaming", "podhash failed. oname falls back to the legacy pattern: " + t);
		}
		return hex;
	}

	/**
	 * Default oname pattern for micro instances.
	 * Default (3 parts): okind-podhash-ip2/ip3
	 * If port given and micro_oname_port_enabled=true (4 parts): okind-podhash-ip2/ip3-port
	 * If podhash is empty, falls back to the legacy ip2/ip3 pattern.
	 */
	public static String microDefaultPattern(Configure conf, int port, String podhash) {
		// Null or empty podhash keeps the legacy pattern.
		if (StringUtil.isEmpty(podhash))
			return "{okind}-{ip2}-{ip3}";
		// The port part is added only when the flag is on and the port is positive.
		if (conf.micro_oname_port_enabled && port > 0)
			return "{okind}-{podhash}-{ip2}-{ip3}-{port}";
		return "{okind}-{podhash}-{ip2}-{ip3}";
	}

	private static String readEnv(String key) {
		try {
			// An unset variable gives null, which callers treat as empty.
			return StringUtil.trim(System.getenv(key));
		} catch (Throwable t) {
			return null;
		}
	}

	/** Returns {namespace, reason}; the reason is only meaningful when the namespace is empty (for diagnostics). */
	private static String[] readNamespaceFile() {
		File f = new File(SA_NAMESPACE_FILE);
		FileInputStream in = null;
		try {
			if (!f.exists())
				return new String[] { null, "no file" };
			if (!f.canRead())
				return new String[] { null, "not readable" };
			in = new FileInputStream(f);
			// The reason "empty file" applies only when the trimmed content is empty; callers
			// check the value first.
			String value = StringUtil.trim(new String(FileUtil.readAll(in), "UTF-8"));
			return new String[] { value, "empty file" };
		} catch (Throwable t) {
			return new String[] { null, "error:" + t.getMessage() };
		} finally {
			FileUtil.close(in);
		}
	}

	/** Returns {namespace, reason}; reason is null on success, otherwise why absent (for diagnostics). */
	private static String[] readResolvConfNamespace() {
		File f = new File(RESOLV_CONF_FILE);
		if (!f.exists())
			return new String[] { null, "no file" };
		String content = FileUtil.load(f, "UTF-8");
		if (content == null)
			return new String[] { null, "not readable" };
		return parseResolvConfSearch(content);
	}

	/**
	 * Extracts the namespace from the "search <ns>.svc.<cluster-domain> ..." line of /etc/resolv.conf.
	 * Accepts only values that satisfy the DNS-1123 label format (lowercase alnum + '-', 1..63 chars);
	 * returns null otherwise (e.g. a non-kubernetes search domain).
	 * Returns {namespace, reason} - reason is null on success, otherwise why absent (for diagnostics).
	 */
	static String[] parseResolvConfSearch(String content) {
		if (content == null)
			return new String[] { null, "no content" };
		// Only the first search line counts; a search line whose first domain is not a service
		// domain ends the scan.
		String[] lines = StringUtil.split(content, '\n');
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] tokens = StringUtil.tokenizer(StringUtil.trim(lines[i]), " \t");
			if (tokens == null || tokens.length < 2)
				continue;
			if (!"search".equals(tokens[0]))
				continue;
			String domain = tokens[1]; // e.g. "<ns>.svc.<cluster-domain>"
			int svc = domain.indexOf(".svc.");
			// svc <= 0 also rejects ".svc." at position 0, which would leave an empty namespace.
			if (svc <= 0)
				return new String[] { null, "no .svc. domain:" + domain }; // not a kubernetes service domain
			String label = domain.substring(0, svc); // namespace candidate
			// Example: "search default.svc.cluster.local svc.cluster.local" gives "default".
			if (!checkDns1123Label(label))
				return new String[] { null, "invalid label:" + label };
			return new String[] { label, null };
		}
		return new String[] { null, "no search line" };
	}

	/** Kubernetes namespace naming rule: lowercase alnum and '-', starting/ending alnum, 1..63 chars */
	private static boolean checkDns1123Label(String label) {
		int len = label.length();
		if (len < 1 || len > 63)
			return false;
		for (int i = 0; i < len; i++) {
			char c = label.charAt(i);
			boolean alnum = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
			if (alnum)
				continue;
			// '-' is allowed only in the middle (not at the ends)
			if (c == '-' && i != 0 && i != len - 1)
				continue;
			return false;
		}
		return true;
	}

}

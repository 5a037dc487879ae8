/*
 * Prints the JVM's input arguments, read from the runtime MXBean, to standard output; the start
 * time it reads is discarded.
 */
package valvadex.agent.topology;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

public class JMX {
	public static void main(String[] args) {
		RuntimeMXBean rtmx = ManagementFactory.getRuntimeMXBean();
		rtmx.getStartTime();
		List<String> s = rtmx.getInputArguments();
		System.out.println(s);
	}

}

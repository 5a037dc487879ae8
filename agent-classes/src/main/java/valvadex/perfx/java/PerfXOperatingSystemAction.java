/*
 * Copies every attribute of the JVM's OperatingSystem MBean into a tag-count pack and sends it.
 * The pack uses category java_os when the v1 setting is on, and javax_os with the sampling record
 * type when v2 is on. The MBean server, object name and attribute list are looked up on first use
 * and kept in fields, so a reused instance skips those lookups. PerfXJava creates a new instance
 * on each cycle. Nothing is sent on IBM JVMs or Windows.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.plugin.PerfXUtil;
import valvadex.util.DateUtil;
import valvadex.util.SystemUtil;

public class PerfXOperatingSystemAction {
	public MBeanServer mserver;
	ObjectName obj;
	long last_checked = 0;
	MBeanAttributeInfo[] attrs;
	Configure conf = Configure.getInstance();

	public void process() {
		if (SystemUtil.IS_JAVA_IBM ||SystemUtil.IS_WINDOWS) {
			return ;
		}

		if (conf.tagcount_subset_v1_enabled) {
			v1();
		}
		if (conf.tagcount_subset_v2_enabled) {
			v2();
		}
	}

	private void v1() {
		try {
			if (mserver == null)
				mserver = ManagementFactory.getPlatformMBeanServer();
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");
			if (obj == null)
				return;

			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_os";
			PerfXJava.setTagAgentInfo(p);

			// The attribute list is cached after the first read, so this instance does not pick up
			// attributes the MBean adds later.
			if (attrs == null)
				attrs = mserver.getMBeanInfo(obj).getAttributes();
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				Object value = mserver.getAttribute(obj, name);
				PerfXUtil.setAttr(p, name, value);
			}
			DataPackSender.send(p);
		} catch (Throwable e) {
			Logger.println(e.toString());
		}
	}

	private void v2() {
		try {
			if (mserver == null)
				mserver = ManagementFactory.getPlatformMBeanServer();
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");
			if (obj == null)
				return;

			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "javax_os";
			p.tags.put("!rectype", 1);
			PerfXJava.setTagAgentInfo(p);

			if (attrs == null)
				attrs = mserver.getMBeanInfo(obj).getAttributes();
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				Object value = mserver.getAttribute(obj, name);
				PerfXUtil.setAttr(p, name, value);
			}
			DataPackSender.send(p);
		} catch (Exception e) {
			// Only Exception is caught here, unlike v1, which catches Throwable, so an Error
			// propagates to the caller.
			Logger.println(e.toString());
		}
	}
}

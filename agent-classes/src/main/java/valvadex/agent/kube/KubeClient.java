/*
 * Runs a background daemon thread that registers this agent with a master agent and then with a
 * node agent. A pass runs every three seconds, but only while both the micro mode and the kube
 * agent connect flags in Configure are on. The master reply can set the node agent address and
 * write confbase settings into the property file. The node reply fills the public resource fields
 * and stamps `node_recv_time`. Each target keeps its own `SessionMap`, so one TCP connection is
 * reused across passes.
 */
package valvadex.agent.kube;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpReqClientProxy;
import valvadex.agent.tools.KubeUtil;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.value.MapValue;
import valvadex.util.IPUtil;
import valvadex.util.StopWatch;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class KubeClient extends Thread {
	private static KubeClient instance = null;

	/**
	 * Lazily creates, names and starts the single daemon thread. Being synchronized, concurrent
	 * first calls start only one thread.
	 */
	public static final synchronized KubeClient getInstance() {
		if (instance == null) {
			instance = new KubeClient();
			instance.setDaemon(true);
			instance.setName("KubeClient");
			instance.start();
		}
		return instance;
	}

	/**
	 * Stays null until a master reply supplies an address; while null, the node call only closes
	 * its sessions and logs.
	 */
	public String node_agent_host = null;
	public int node_agent_port = 6600;

	public void run() {
		Configure conf = Configure.getInstance();
		// The loop never ends. When disabled, the extra 11 s sleep makes each check about 14 s
		// apart, and any Throwable is swallowed so the thread keeps running.
		while (true) {
			ThreadUtil.sleep(3000);
			try {
				if (conf.VALVADEX_MICRO_ENABLED && conf.kube_agent_connect_enabled) {
					process(Configure.POD_NAME);
				} else {
					ThreadUtil.sleep(11000);
				}
			} catch(Throwable e) {}
		}
	}

	public void process(String podname) {
		SecurityMaster secu = SecurityMaster.getInstance();
		MapValue p = new MapValue();
		p.put("cmd", "regist");
		p.put("pcode", secu.PCODE);
		p.put("oid", secu.OID);
		p.put("oname", secu.ONAME);
		p.put("ip", IPUtil.toString(secu.IP));
		p.put("hostname", SysJMX.getHostName());

		p.put("kube.micro", true);
		if (podname != null) {
			p.put("pod_name", podname);
		}
		Configure conf = Configure.getInstance();
		// Kind and node identifiers are sent only when nonzero.
		if (conf.OKIND != 0) {
			p.put("okind", conf.OKIND);
			p.put("okind_name", conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			p.put("onode", conf.ONODE);
			p.put("onode_name", conf.ONODE_NAME);
		}

		if (KubeUtil.container_id != null) {
			p.put("container_id", KubeUtil.container_id);
		}
		// Overwrites any `pod_name` put from the argument, so `Configure.POD_NAME` wins when it is
		// set.
		if (Configure.POD_NAME != null) {
			p.put("pod_name", Configure.POD_NAME);
		}
		// The master call must come first, because its reply can change the node address that the
		// following call uses in the same pass.
		sendTo("Master", netMaster, conf.master_agent_host, conf.master_agent_port, p, new H1<MapValue>() {
			@Override
			public void process(MapValue m) throws Exception {
				String host = m.getText("node.agent.ip");
				int port = m.getInt("node.agent.port");
				// A missing host or zero port keeps the earlier value, so a partial reply does not
				// erase a learned address.
				if (host != null) {
					node_agent_host = host;
				}
				if (port != 0) {
					node_agent_port = port;
				}
				String confbaseid = m.getText("confbase.id");
				String confbasehost = m.getText("confbase.ip");
				int confbaseport = m.getInt("confbase.port");
		
				// Writes the four confbase keys only when both host and nonzero port arrived; the
				// empty removes list deletes nothing.
				if(confbasehost != null && confbaseport != 0){
					List<String> removes = new ArrayList<String>();
					List<String> keys = new ArrayList<String>();
					List<String> values = new ArrayList<String>();
					keys.add("confbase_id");
					values.add(confbaseid);
					keys.add("confbase_enabled");
					values.add("true");
					keys.add("confbase_host");
					values.add(confbasehost);
					keys.add("confbase_port");
					values.add(Integer.toString(confbaseport));
					ConfigMake.reset(Configure.getInstance().getPropertyFile(), keys, values, removes);
				}
		
			}
		});
		sendTo("WorkNode", netNode, node_agent_host, node_agent_port, p, new H1<MapValue>() {
			@Override
			public void process(MapValue m) throws Exception {
				// Each reply overwrites every metric field.
				cpu = m.getFloat("cpu");
				cpu_sys = m.getFloat("cpu_sys");
				cpu_user = m.getFloat("cpu_user");
				throttled_periods = m.getFloat("throttled_periods");
				throttled_time = m.getFloat("throttled_time");
				memory = m.getLong("memory");
				failcnt = m.getLong("failcnt");
				limit = m.getLong("limit");
				maxUsage = m.getLong("maxUsage");
				// Local receive time, so readers can tell how old the metrics are.
				node_recv_time = System.currentTimeMillis();
				metering = m.getFloat("metering");

			}
		});
	}

	private SessionMap netMaster = new SessionMap();
	private SessionMap netNode = new SessionMap();
	public long node_recv_time;
	public float cpu;
	public float cpu_sys;
	public float cpu_user;
	public float throttled_periods;
	public float throttled_time;
	public float metering;
	public long memory;
	public long failcnt;
	public long limit;
	public long maxUsage;

	/**
	 * Opens or reuses the session for host:port, sends the serialized map, and reads one reply for
	 * the handler. A null host closes all sessions of that target instead; failures are logged
	 * with elapsed milliseconds.
	 */
	private void sendTo(String prefix, SessionMap smap, String host, int port, MapValue p, H1<MapValue> h) {
		if (host == null) {
			smap.close();
			Logger.println(prefix, 30, prefix + " no host address");
			return;
		}
		StopWatch st = new StopWatch();
		try {
			TcpReqClientProxy client = smap.open(prefix, host, port);
			if (client == null)
				return;

			client.send(DataOutputX.toBytes(p));
			byte[] out = client.read();
			if (out != null) {
				h.process((MapValue) new DataInputX(out).readValue());
			}
		} catch (Throwable t) {
			Logger.println(prefix, 60, t + " " + st.getTime() + " ms");
		}
	}

}

/*
 * Starts the agent once. After the configuration is ready it installs class rewriting, seeds the
 * key generator and gathers boot info. It then starts the TCP, counter, stack-dump, log-watch,
 * configuration-client and profiler singletons. A daemon thread sends the boot info after the
 * server session connects.
 */
package valvadex.agent.boot;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.weaving.WeavingASM;
import valvadex.agent.conf.util.ConfBaseClientThread;
import valvadex.agent.control.AgentDataHelp;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.LongtimeActiveWarning;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.dyna.DynamicBootHook;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ParamPack;
import valvadex.logsink.watch.WatchLogManager;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * The start of the agent, called once by JavaAgent.premain. The jar is found through this class.
 */
public class AgentBoot {
	private static boolean booted;

	public static synchronized void boot() {
		// The flag is checked and set under the class lock, so repeated or concurrent calls return
		// without booting twice.
		if (booted)
			return;
		booted = true;

		Configure.getInstance().waitForInit();
		Logo.print();
		startClassRewriting();
		// The shift binds tighter than ^, so the seed is the current time XOR the process id moved
		// into the upper 32 bits.
		KeyGen.setSeed(DateUtil.currentTime() ^ ((long) SysJMX.getProcessPID()) << 32);
		KubeUtil.loadContainerId();

		AgentInfo.info = new ParamPack().setMapValue(AgentDataHelp.getinfo());

		Configure.TCP_SESSION_ALLOWED = true;
		TcpRequestMgr.getInstance();

		CountCollector.getInstance();
		TimingSender.startInstance();
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();
		LongtimeActiveWarning.getInstance();
		WatchLogManager.getInstance();
		ConfBaseClientThread.getInstance();
		CpuProfile.getInstance();

		Thread t = new Thread("ValvaDex-Boot") {
			public void run() {
				TcpSession.getInstance().waitForConnection();
				// the oid and oname are known only once the session is open
				DataPackSender.sendBoot(AgentInfo.info.setMapValue(AgentDataHelp.getinfo()));
				Logger.println("A101", "boot info sent");
			}
		};
		// As a daemon, a thread still waiting for a connection does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	/** Loads the weaving packages, registers the transformer with the hooks of the loaded configuration, then redefines the classes loaded before. */
	private static void startClassRewriting() {
		final AgentTransformer transformer = AgentTransformer.getInstance();
		// Weaving packages are registered before the transformer is added, so the first classes it
		// transforms already find them in WeavingASM's tables.
		WeavingASM.loadReserved();
		transformer.reset();
		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				transformer.reset();
			}
		});
		// Without an Instrumentation instance nothing can be transformed or redefined, so only the
		// setup above takes effect.
		if (JavaAgent.instrumentation == null)
			return;
		JavaAgent.instrumentation.addTransformer(transformer);
		// This runs after addTransformer so that the redefinition of earlier-loaded classes passes
		// through the transformer just registered.
		new DynamicBootHook().run();
	}
}

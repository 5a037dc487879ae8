package valvadex.stub;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/** Under -javaagent with instrumentation_rmi_enabled (surefire argLine): the JDK's RMI classes are rewritten as they load. */
public class RmiLoopbackTest {
	public interface Calc extends Remote {
		int add(int a, int b) throws RemoteException;
	}

	static class CalcImpl implements Calc {
		volatile String name;
		volatile long caller, callerStep;

		public int add(int a, int b) {
			TraceContext served = TraceContextManager.getLocalContext();
			name = served.service_name;
			caller = served.mcaller_txid;
			callerStep = served.mcaller_stepId;
			return a + b;
		}
	}

	static class Loopback implements RMIServerSocketFactory, Serializable {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	}

	@Test
	public void aCallIsAStepOfTheCallerAndATransactionOfTheServer() throws Exception {
		CalcImpl impl = new CalcImpl();
		Calc calc = (Calc) UnicastRemoteObject.exportObject(impl, 0, null, new Loopback());
		try {
			TraceCtx ctx = Trace.start("/rmi");
			long txid = ctx.ctx.txid;
			assertEquals(5, calc.add(2, 3));
			Step[] steps = ctx.ctx.profile.getSteps();
			Trace.end(ctx, null);
			HttpcStepX call = null;
			for (Step s : steps)
				if (s instanceof HttpcStepX)
					call = (HttpcStepX) s;
			assertNotNull("the caller's profile holds the call", call);
			assertEquals("RMI", call.driver);
			assertEquals("the server ran the call in a transaction", "[RMI] Calc.add", impl.name);
			assertEquals(txid, impl.caller);
			assertEquals(call.stepId, impl.callerStep);
		} finally {
			UnicastRemoteObject.unexportObject(impl, true);
		}
	}
}

package valvadex.stub;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.v1.HttpCall;
import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/**
 * This JVM runs with -javaagent (see the surefire argLine): HttpURLConnection is rewritten as it loads, so
 * a call inside a transaction is its step, and the callee reads the caller headers the hook sent.
 */
public class HttpCallTracingTest {
	@Test(timeout = 60000)
	public void anHttpURLConnectionCallIsOneStepAndTheCalleeKnowsItsCaller() throws Exception {
		final long[] caller = new long[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/callee", ex -> {
			Map<String, String> headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
				headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
			TraceCtx callee = Trace.start("/callee");
			HttpCall.mtrace(callee, headers);
			caller[0] = callee.ctx.mcaller_txid;
			Trace.end(callee, null);
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			TraceCtx ctx = Trace.start("/caller");
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/callee");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.getInputStream().close();
			assertEquals(204, con.getResponseCode());
			Step[] steps = ctx.ctx.profile.getSteps();
			Trace.end(ctx, null);
			assertEquals(1, steps.length);
			HttpcStepX step = (HttpcStepX) steps[0];
			assertEquals(HashUtil.hash("/callee"), step.url);
			assertEquals(204, step.status);
			assertEquals(ctx.ctx.txid, caller[0]);
		} finally {
			server.stop(0);
		}
	}
}

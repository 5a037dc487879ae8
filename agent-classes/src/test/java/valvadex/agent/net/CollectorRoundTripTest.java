/*
 * Runs the agent against a LocalCollector on a loopback port. The static setup sets system
 * properties, writes one log line and starts the agent session, and both tests then share that
 * single connection. One test sends a control ParamPack and reads the reply frame flagged HIDE.
 * The other pushes an oversized EventPack and then a small marker through DataPackSender, and
 * expects both the overflow alert and the marker to arrive.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.net.NetFlag;

/** A local server socket plays the collector for the whole path: queue, Sender, session, Receiver, ControlHandler. */
public class CollectorRoundTripTest {
	static LocalCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new LocalCollector();
		// These properties are set before startAgent. The 2000-byte send limit is what the
		// 5000-character message in the oversize test is built to exceed.
		System.setProperty("valvadex.oname", "RoundTrip");
		System.setProperty("net_send_max_bytes", "2000");
		System.setProperty("overflow_event_enabled", "true");
		// Writes one log line so the files map in the control reply is expected to hold at least
		// one entry.
		Logger.println("T1", "a line for the log file list");
		collector.startAgent();
	}

	@Test
	public void controlCommandIsAnsweredWithItsRequestId() {
		ParamPack req = new ParamPack();
		req.id = 22;
		req.requestId = 4711;
		collector.write(NetFlag.NORMAL, DataOutputX.toBytes(req));
		// LocalCollector.read skips frames until one carries the HIDE code, then decodes that
		// frame's body as a pack.
		ParamPack reply = (ParamPack) collector.read(NetFlag.HIDE);
		assertEquals(4711, reply.requestId);
		assertEquals(22, reply.id);
		assertTrue(reply.response);
		MapValue files = (MapValue) reply.get("files");
		assertNotNull(files);
		assertTrue(files.toString(), files.size() > 0);
	}

	@Test
	public void oversizedPackIsDroppedAndReported() {
		EventPack big = new EventPack();
		big.title = "BIG";
		big.message = new String(new char[5000]).replace('\0', 'x');
		// Cleared before sending, so the test expects a NEW_OVERFLOW alert for this drop.
		Sender.last_alert = 0;
		DataPackSender.send(big, true);
		EventPack marker = new EventPack();
		marker.title = "AFTER";
		// A small pack sent after the big one shows that delivery goes on after the drop.
		DataPackSender.send(marker, true);

		// two Sender threads drain the queue, so the alert and the marker come in either order
		String titles = "";
		for (int i = 0; i < 2; i++) {
			EventPack e = (EventPack) collector.read(NetFlag.NORMAL);
			titles += e.title + " ";
			if (e.title.equals("NEW_OVERFLOW"))
				assertTrue(e.message, e.message.contains("EventPack(len="));
		}
		assertTrue(titles, titles.contains("NEW_OVERFLOW") && titles.contains("AFTER"));
	}
}

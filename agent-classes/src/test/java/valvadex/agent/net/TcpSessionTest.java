/*
 * Checks TcpSession's wire frame and its reconnect against one LocalCollector that stays up across
 * tests. The static setup only creates the session. accept() raises the collector's transfer key,
 * completes the handshake and polls until the session is open, so every frame sent afterwards must
 * carry the new key. Both tests accept lazily when there is no peer yet, so they pass in either
 * order. sendAndReadBack then checks the five header fields and the body byte for byte.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.net.NetFlag;

/** A plain local server socket plays the collector, speaking the frame of TcpSession. */
public class TcpSessionTest {
	static LocalCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new LocalCollector();
		System.setProperty("valvadex.oname", "TcpSessionTest");
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance();
	}

	/** Accepts the session with a new transfer key and waits until it is open. */
	static void accept() throws Exception {
		// A fresh key on each accept lets the CypherConf assertion tell this handshake apart from
		// an earlier one.
		collector.transferKey++;
		collector.accept();
		// Polls at most 200 times at 50 ms each, about ten seconds, before the open check fails.
		for (int i = 0; i < 200 && !TcpSession.getInstance().isOpen(); i++) {
			Thread.sleep(50);
		}
		assertTrue(TcpSession.getInstance().isOpen());
		assertEquals(collector.transferKey, CypherConf.TRANSFER_KEY);
	}

	static void sendAndReadBack() {
		ParamPack p = new ParamPack();
		p.id = 4;
		p.requestId = 77;
		p.put("text", "hello").reponse();
		byte[] b = DataOutputX.toBytes(p);
		TcpSession.getInstance().send(NetFlag.HIDE, true, PackEnum.PARAM_PACK, b);
		long[] h = collector.readFrame();
		// The expected header follows readFrame's order: source byte 1, the HIDE code, the pcode
		// and oid from SecurityMaster, and the current transfer key.
		assertArrayEquals(new long[] { 1, NetFlag.HIDE, SecurityMaster.getInstance().PCODE, SecurityMaster.getInstance().OID,
				collector.transferKey }, h);
		assertArrayEquals(b, collector.lastBody);
		ParamPack back = (ParamPack) new DataInputX(collector.lastBody).readPack();
		assertEquals(77, back.requestId);
		assertTrue(back.response);
		assertEquals("hello", back.getText("text"));
	}

	@Test
	public void packIsReadBackWhole() throws Exception {
		if (collector.peer == null)
			accept();
		assertNotEquals(0, SecurityMaster.getInstance().OID);
		sendAndReadBack();
	}

	@Test
	public void reconnectsAfterServerClose() throws Exception {
		if (collector.peer == null)
			accept();
		// The local port is remembered so the test can show that the reconnect opened a new
		// socket.
		int port = TcpSession.connection_localport;
		collector.peer.close();
		try {
			// Once the server side is closed, a read is expected to throw an unchecked exception
			// and leave the session closed.
			TcpSession.getInstance().read();
			fail("read on a closed connection");
		} catch (RuntimeException expected) {
		}
		assertFalse(TcpSession.getInstance().isOpen());
		accept();
		assertNotEquals(port, TcpSession.connection_localport);
		sendAndReadBack();
	}
}

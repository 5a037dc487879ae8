package valvadex.agent.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
	static ServerSocket server;
	static Socket peer;
	static DataInputX in;
	static int transferKey = 100;

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		System.setProperty("valvadex_server_host", "127.0.0.1");
		System.setProperty("valvadex_server_port", Integer.toString(server.getLocalPort()));
		System.setProperty("valvadex.oname", "TcpSessionTest");
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance();
	}

	/** Accepts the session, answers its handshake with a new transfer key and waits until it is open. */
	static void accept() throws Exception {
		peer = server.accept();
		peer.setSoTimeout(20000);
		in = new DataInputX(peer.getInputStream());
		assertEquals(NetFlag.HANDSHAKE, readFrame()[1]);
		transferKey++;
		DataOutputX out = new DataOutputX(peer.getOutputStream());
		out.writeByte(0).writeByte(NetFlag.HANDSHAKE).writeLong(0).writeInt(0).writeInt(transferKey)
				.writeIntBytes(new DataOutputX().writeInt(transferKey).writeBlob(new byte[0]).writeInt(0).toByteArray());
		out.flush();
		for (int i = 0; i < 200 && !TcpSession.getInstance().isOpen(); i++) {
			Thread.sleep(50);
		}
		assertTrue(TcpSession.getInstance().isOpen());
		assertEquals(transferKey, CypherConf.TRANSFER_KEY);
	}

	/** src, code, pcode, oid, transfer key; the body is left in lastBody. */
	static long[] readFrame() {
		long[] h = { in.readByte(), in.readByte(), in.readLong(), in.readInt(), in.readInt() };
		lastBody = in.readIntBytes(TcpSession.READ_MAX);
		return h;
	}

	static byte[] lastBody;

	static void sendAndReadBack() {
		ParamPack p = new ParamPack();
		p.id = 4;
		p.requestId = 77;
		p.put("text", "hello").reponse();
		byte[] b = DataOutputX.toBytes(p);
		TcpSession.getInstance().send(NetFlag.HIDE, true, PackEnum.PARAM_PACK, b);
		long[] h = readFrame();
		assertArrayEquals(new long[] { 1, NetFlag.HIDE, SecurityMaster.getInstance().PCODE, SecurityMaster.getInstance().OID,
				transferKey }, h);
		assertArrayEquals(b, lastBody);
		ParamPack back = (ParamPack) new DataInputX(lastBody).readPack();
		assertEquals(77, back.requestId);
		assertTrue(back.response);
		assertEquals("hello", back.getText("text"));
	}

	@Test
	public void packIsReadBackWhole() throws Exception {
		if (peer == null)
			accept();
		assertNotEquals(0, SecurityMaster.getInstance().OID);
		sendAndReadBack();
	}

	@Test
	public void reconnectsAfterServerClose() throws Exception {
		if (peer == null)
			accept();
		int port = TcpSession.connection_localport;
		peer.close();
		try {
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

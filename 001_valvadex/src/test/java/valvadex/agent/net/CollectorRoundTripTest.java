package valvadex.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.net.NetFlag;

/** A local server socket plays the collector for the whole path: queue, Sender, session, Receiver, ControlHandler. */
public class CollectorRoundTripTest {
	static DataInputX in;
	static DataOutputX out;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		System.setProperty("valvadex_server_port", Integer.toString(server.getLocalPort()));
		System.setProperty("valvadex.oname", "RoundTrip");
		System.setProperty("net_send_max_bytes", "2000");
		System.setProperty("overflow_event_enabled", "true");
		Logger.println("T1", "a line for the log file list");
		Configure.TCP_SESSION_ALLOWED = true;
		TcpRequestMgr.getInstance();
		Socket peer = server.accept();
		peer.setSoTimeout(20000);
		in = new DataInputX(peer.getInputStream());
		out = new DataOutputX(peer.getOutputStream());
		assertEquals(NetFlag.HANDSHAKE, readPack(NetFlag.HANDSHAKE));
		write(NetFlag.HANDSHAKE, new DataOutputX().writeInt(9).writeBlob(new byte[16]).writeInt(0).toByteArray());
	}

	static void write(byte code, byte[] body) {
		out.writeByte(0).writeByte(code).writeLong(0).writeInt(0).writeInt(9).writeIntBytes(body);
		out.flush();
	}

	/** Reads frames until one with this code; its pack (or code) is returned. */
	static Object readPack(byte code) {
		while (true) {
			in.readByte();
			byte c = in.readByte();
			in.readLong();
			in.readInt();
			in.readInt();
			byte[] body = in.readIntBytes(TcpSession.READ_MAX);
			if (c == code)
				return c < 0 ? (Object) c : new DataInputX(body).readPack();
		}
	}

	@Test
	public void controlCommandIsAnsweredWithItsRequestId() {
		ParamPack req = new ParamPack();
		req.id = 22;
		req.requestId = 4711;
		write(NetFlag.NORMAL, DataOutputX.toBytes(req));
		ParamPack reply = (ParamPack) readPack(NetFlag.HIDE);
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
		Sender.last_alert = 0;
		DataPackSender.send(big, true);
		EventPack marker = new EventPack();
		marker.title = "AFTER";
		DataPackSender.send(marker, true);

		// two Sender threads drain the queue, so the alert and the marker come in either order
		String titles = "";
		for (int i = 0; i < 2; i++) {
			EventPack e = (EventPack) readPack(NetFlag.NORMAL);
			titles += e.title + " ";
			if (e.title.equals("NEW_OVERFLOW"))
				assertTrue(e.message, e.message.contains("EventPack(len="));
		}
		assertTrue(titles, titles.contains("NEW_OVERFLOW") && titles.contains("AFTER"));
	}
}

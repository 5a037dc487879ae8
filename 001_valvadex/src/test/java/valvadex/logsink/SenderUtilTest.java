package valvadex.logsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.pii.PiiMask;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.LogSinkZipPack;
import valvadex.lang.pack.Pack;
import valvadex.net.NetFlag;

/** A local server socket plays the collector; packs go the real way through the sender threads. */
public class SenderUtilTest {
	DataInputX in;

	@Test
	public void tagsAndMaskAreAppliedOnBothRoutes() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		System.setProperty("valvadex_server_host", "127.0.0.1");
		System.setProperty("valvadex_server_port", Integer.toString(server.getLocalPort()));
		System.setProperty("logsink_enabled", "true");
		System.setProperty("logsink_tags", "{\"env\":\"test\",\"level\":\"X\"}");
		System.setProperty("logsink_max_wait_time", "200");
		System.setProperty("logsink_zip_min_size", "1000000");
		System.setProperty("pii_mask_logsink_enabled", "true");
		System.setProperty("pii_mask_logsink_items", "card");
		System.setProperty("pii_mask_logsink_card_category", "AppLog");
		System.setProperty("pii_mask_logsink_card_pattern", "\\d{4}-\\d{4}");
		Configure.getInstance();
		PiiMask.update();
		Configure.TCP_SESSION_ALLOWED = true;
		TcpRequestMgr.getInstance();
		Socket peer = server.accept();
		peer.setSoTimeout(20000);
		in = new DataInputX(peer.getInputStream());
		DataOutputX out = new DataOutputX(peer.getOutputStream());
		assertEquals(null, read(NetFlag.HANDSHAKE));
		byte[] body = new DataOutputX().writeInt(9).writeBlob(new byte[16]).writeInt(0).toByteArray();
		out.writeByte(0).writeByte(NetFlag.HANDSHAKE).writeLong(0).writeInt(0).writeInt(9).writeIntBytes(body);
		out.flush();

		assertTrue(ConfLogSink.logsink_zip_enabled);
		SenderUtil.send(line());
		LogSinkZipPack z = (LogSinkZipPack) read(NetFlag.NORMAL);
		assertEquals(1, z.recordCount);
		check((LogSinkPack) new DataInputX(z.records).readPack());

		ConfLogSink.logsink_zip_enabled = false;
		SenderUtil.send(line());
		check((LogSinkPack) read(NetFlag.NORMAL));
		server.close();
	}

	private static LineLog line() {
		LineLog l = new LineLog();
		l.category = "AppLog";
		l.tags.put("level", "INFO");
		l.content = "card 1234-5678 paid";
		return l;
	}

	private static void check(LogSinkPack p) {
		assertEquals("AppLog", p.category);
		assertEquals("test", p.tags.getText("env"));
		assertEquals("INFO", p.tags.getText("level"));
		assertEquals("card *** paid", p.content);
		assertTrue(p.time > 0);
	}

	/** Reads frames until one with this code and returns its pack (null for a bare code). */
	private Pack read(byte code) {
		while (true) {
			in.readByte();
			byte c = in.readByte();
			in.readLong();
			in.readInt();
			in.readInt();
			byte[] body = in.readIntBytes(8 * 1024 * 1024);
			if (c == code)
				return c < 0 ? null : new DataInputX(body).readPack();
		}
	}
}

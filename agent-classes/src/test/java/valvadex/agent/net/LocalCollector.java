package valvadex.agent.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ProfilePack;
import valvadex.net.NetFlag;

/** For tests: a server socket on 127.0.0.1 that plays the collector; the agent is pointed at it. */
public class LocalCollector {
	public final ServerSocket server;
	public Socket peer;
	public DataInputX in;
	public DataOutputX out;
	public int transferKey = 9;
	public byte[] lastBody;

	public LocalCollector() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// The 20-second timeouts make a test fail instead of hanging when the agent never connects
		// or never writes.
		server.setSoTimeout(20000);
		System.setProperty("valvadex_server_host", "127.0.0.1");
		// The agent connects to whatever port was picked, so these properties must be set before
		// the agent starts.
		System.setProperty("valvadex_server_port", Integer.toString(server.getLocalPort()));
	}

	/** Accepts the session and answers its handshake with the transfer key. */
	public void accept() throws IOException {
		peer = server.accept();
		peer.setSoTimeout(20000);
		in = new DataInputX(peer.getInputStream());
		out = new DataOutputX(peer.getOutputStream());
		read(NetFlag.HANDSHAKE);
		// Handshake reply: the transfer key, a 16-byte blob and an int 0. The agent must then put
		// this key in every frame it sends.
		write(NetFlag.HANDSHAKE, new DataOutputX().writeInt(transferKey).writeBlob(new byte[16]).writeInt(0).toByteArray());
	}

	/** Lets the agent's session start (sender and receiver threads) and accepts it. */
	public void startAgent() throws IOException {
		Configure.TCP_SESSION_ALLOWED = true;
		TcpRequestMgr.getInstance();
		accept();
	}

	/** Reads frames until the ProfilePack of this transaction. */
	public ProfilePack readProfile(long txid) {
		// Packs of other types or transactions are dropped. Only the socket timeout ends a wait
		// for a txid that never comes.
		while (true) {
			Pack p = read(NetFlag.NORMAL);
			if (p instanceof ProfilePack && ((ProfilePack) p).transaction.txid == txid)
				return (ProfilePack) p;
		}
	}

	public void write(byte code, byte[] body) {
		// Same header layout that readFrame reads: src 0, code, pcode 0, oid 0, transfer key, then
		// the length-prefixed body.
		out.writeByte(0).writeByte(code).writeLong(0).writeInt(0).writeInt(transferKey).writeIntBytes(body);
		out.flush();
	}

	/** src, code, pcode, oid, transfer key; the body is left in lastBody. */
	public long[] readFrame() {
		long[] h = { in.readByte(), in.readByte(), in.readLong(), in.readInt(), in.readInt() };
		// A body longer than TcpSession.READ_MAX throws rather than being read.
		lastBody = in.readIntBytes(TcpSession.READ_MAX);
		return h;
	}

	/** Reads frames until one with this code and returns its pack (null for a negative code). */
	public Pack read(byte code) {
		// Frames with any other code are read and thrown away.
		while (readFrame()[1] != code) {
		}
		return code < 0 ? null : new DataInputX(lastBody).readPack();
	}
}

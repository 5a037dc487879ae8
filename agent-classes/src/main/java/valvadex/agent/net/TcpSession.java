package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.PackEnum;
import valvadex.net.NetFlag;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * The one session to the collector. Its own daemon thread connects once
 * Configure.TCP_SESSION_ALLOWED is set, runs the handshake and reconnects after any I/O error.
 * <p>
 * Every frame, both ways: u8 src (1 from the agent), i8 code, i64 pcode, i32 oid, i32 transfer key,
 * then the body as int-length bytes. The session start after connect: a -7 sysid request for a
 * workspace pcode without a sysid, then the handshake, code {@link NetFlag#HANDSHAKE} with the body
 * i32 cypher_level, whose reply body is the key material for CypherConf.updateNetCypherKey.
 */
public class TcpSession extends Thread {
	private static TcpSession instance;

	/**
	 * Synchronized so concurrent first calls start only one session thread.
	 */
	public static synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setDaemon(true);
			instance.setName("ValvaDex-Net-Session");
			instance.start();
		}
		return instance;
	}

	/**
	 * Upper bound on a received body: 8 * 1024 * 1024 = 8388608 bytes.
	 */
	static final int READ_MAX = 8 * 1024 * 1024;
	/**
	 * A read that gets no data for 60 s fails instead of blocking forever.
	 */
	static final int SO_TIMEOUT = 60000;
	static final int RECONNECT_INTERVAL = 3000;

	public static long last_connected_time;
	public static int connection_localport;
	/**
	 * Written by the reading thread and read by others; it starts at class load, so before the
	 * first frame the age counts from then.
	 */
	private static volatile long last_recv_time = System.currentTimeMillis();

	/**
	 * @return milliseconds since the last frame came in
	 */
	public static long getLastRecvTime() {
		return System.currentTimeMillis() - last_recv_time;
	}

	private Socket socket;
	private DataInputX in;
	private DataOutputX out;
	/**
	 * Volatile because Sender and Receiver read it without taking the lock.
	 */
	private volatile boolean open;

	public boolean isOpen() {
		return open;
	}

	public void waitForConnection() {
		while (open == false) {
			ThreadUtil.sleep(100);
		}
	}

	public void run() {
		while (true) {
			// No connect attempt while the session is open or before TCP_SESSION_ALLOWED is set.
			if (open || Configure.TCP_SESSION_ALLOWED == false) {
				ThreadUtil.sleep(100);
				continue;
			}
			try {
				connect();
			} catch (Throwable t) {
				Logger.println("A118", 10, "connection failed: " + t);
				close();
				ThreadUtil.sleep(RECONNECT_INTERVAL);
			}
		}
	}

	private void connect() throws Exception {
		Configure conf = Configure.getInstance();
		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		Socket s = new Socket();
		// Stored before connect so close() in the retry path can release a socket whose connect or
		// handshake failed.
		socket = s;
		s.connect(new InetSocketAddress(InetAddress.getByName(host), port), conf.tcp_connection_timeout);
		s.setSoTimeout(SO_TIMEOUT);
		s.setTcpNoDelay(true);
		in = new DataInputX(new BufferedInputStream(s.getInputStream()));
		out = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));

		InetAddress local = s.getLocalAddress();
		SecurityMaster secu = SecurityMaster.getInstance();
		// The OID must be decided here because every frame, the handshake included, carries it.
		secu.decideAgentOnameOid(local.getHostAddress(), macHash(local));

		if (SecurityMaster.isWorkspace && secu.SYS_ID == 0) {
			writeFrame(NetFlag.SYSID, new WsKey(secu.WSID, secu.PROD_ID, (short) 0).toLongPcode(), new byte[0], true);
			TcpReturn r = readFrame();
			// The reply's first int is the new sysid.
			secu.resetSysId((short) new DataInputX(r.data).readInt());
		}
		writeFrame(NetFlag.HANDSHAKE, secu.PCODE, DataOutputX.toBytes(conf.cypher_level), true);
		// The key is installed before open is set, so no sender can encrypt with the previous key
		// on this session.
		CypherConf.updateNetCypherKey(readFrame().data);

		last_connected_time = System.currentTimeMillis();
		connection_localport = s.getLocalPort();
		open = true;
		Logger.println("A119", "session open " + host + ":" + port + " localport=" + connection_localport);
	}

	private static int macHash(InetAddress local) {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(local);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			// 0 stands for no interface, no hardware address or any failure.
			return mac == null ? 0 : HashUtil.hash(mac);
		} catch (Throwable t) {
			return 0;
		}
	}

	private void writeFrame(byte code, long pcode, byte[] body, boolean flush) {
		out.writeByte(1);
		out.writeByte(code);
		out.writeLong(pcode);
		out.writeInt(SecurityMaster.getInstance().OID);
		out.writeInt(CypherConf.TRANSFER_KEY);
		out.writeIntBytes(body);
		// Also flushed when nothing waits in the queue, so a lone frame is not left in the buffer.
		if (flush || TcpRequestMgr.getInstance().queue.size() == 0) {
			out.flush();
		}
	}

	private TcpReturn readFrame() {
		// The source byte, pcode and oid of incoming frames are read and dropped.
		in.readByte();
		TcpReturn r = new TcpReturn();
		r.code = in.readByte();
		in.readLong();
		in.readInt();
		r.transfer_key = in.readInt();
		r.data = in.readIntBytes(READ_MAX);
		last_recv_time = System.currentTimeMillis();
		return r;
	}

	/**
	 * Sends one frame with the agent's pcode. A frame is flushed when asked or when no pack waits
	 * behind it. The packType is for accounting: a written counter pack no longer waits.
	 */
	public synchronized void send(byte code, boolean flush, short packType, byte[] body) {
		try {
			writeFrame(code, SecurityMaster.getInstance().PCODE, body, flush);
			// Decremented only after the write returned without an exception.
			if (packType == PackEnum.COUNTER_PACK1) {
				CounterPack1.TRACE_WAITING_PACK_COUNT--;
			}
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	/**
	 * A one-way frame keeps the pcode of the pack it carries.
	 */
	public synchronized void sendOneWay(long pcode, byte[] body, boolean flush) {
		try {
			writeFrame(NetFlag.ONE_WAY, pcode, body, flush);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	/**
	 * Blocks for the next frame; an error closes the session, which the connect loop then reopens.
	 */
	public TcpReturn read() {
		try {
			return readFrame();
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	/** Not synchronized: it must reach a socket on which a sender blocks while holding the lock. */
	public void close() {
		if (open) {
			Logger.println("A120", "session closed");
		}
		open = false;
		FileUtil.close(socket);
	}
}

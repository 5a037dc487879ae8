/*
 * A blocking request/response client with its own TCP socket. open connects with a 3-second
 * timeout and an 8-second read timeout, and keeps the streams and the local address. send writes a
 * frame of the 0xcafe marker, an int length and the bytes; read expects the same shape back. A
 * failed read closes the connection, after which isOpen is false and send and read return false or
 * null until open succeeds again. msg labels every log line.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.FileUtil;

public class TcpReqClientProxy {
	private String msg;
	/**
	 * When false, a failed open is not logged.
	 */
	private boolean failConLog;

	public TcpReqClientProxy(String msg) {
		this(msg, true);
	}

	public TcpReqClientProxy(String msg, boolean failConLog) {
		this.msg = msg;
		this.failConLog = failConLog;
	}

	public void close() {
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(socket);
		this.socket = null;
		din = null;
		dout = null;
	}

	/**
	 * Reports only that open succeeded and nothing has closed the proxy since; it does not probe
	 * the peer.
	 */
	public boolean isOpen() {
		return socket != null;
	}

	protected Socket socket = null;
	protected DataInputX din = null;
	protected DataOutputX dout = null;
	protected static final int READ_MAX = 8 * 1024 * 1024;

	public boolean send(byte[] b) {
		try {
			if (dout == null) {
				return false;
			}
			dout.writeShort(0xcafe);
			dout.writeIntBytes(b);
			dout.flush();
			return true;
		} catch (Throwable t) {
			Logger.println("TcpReqClientProxy", -1, msg + " " + t);
		}
		return false;
	}

	public byte[] read() {
		try {
			if (din == null)
				return null;
			// Any header other than 0xcafe is treated as a broken stream and ends the connection.
			int head = din.readUnsignedShort();
			if (head == 0xcafe) {
				return din.readIntBytes(READ_MAX);
			} else {
				Logger.println("TcpReqClientProxy", 10, "Maybe broken data protocol(0xCAFE err)");
			}
		} catch (Throwable t) {
			Logger.println("TcpReqClientProxy", -1, msg + " " + t);
		}
		close();
		return null;
	}

	protected Configure conf = Configure.getInstance();
	private InetAddress localAddress;

	public String getLocalAddress() {
		if (localAddress == null) {
			// Before a successful open, the wildcard address text is returned.
			return "0.0.0.0";
		} else {
			return localAddress.getHostAddress();
		}
	}

	public boolean open(String host, int port) {
		Socket conn = new Socket();
		try {
			conn.connect(new InetSocketAddress(host, port), 3000);
			conn.setSoTimeout(8000);

			localAddress = conn.getLocalAddress();

			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));

			// The fields are set only after both streams are created, so a failure while creating
			// them leaves the proxy closed.
			din = in;
			dout = out;
			socket = conn;
			return true;
		} catch (Throwable e) {
			if (failConLog) {
				StringBuffer sb = new StringBuffer();
				sb.append(msg).append(" ").append(host).append(":").append(port).append(" ").append(e.getMessage());
				Logger.println("TcpReqClient", -1, sb.toString());
			}
		}
		return false;
	}
}

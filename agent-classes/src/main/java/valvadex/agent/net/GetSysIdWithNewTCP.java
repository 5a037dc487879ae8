/*
 * Asks the server for a system id over a short-lived TCP connection. requestForSysId limits calls
 * to one per five seconds, connects to the configured server host and port, and hands the streams
 * to prepareSysIdByServer. That method writes one request frame, reads one reply frame and returns
 * the first int of the reply body as a short. The streams and socket are closed in finally however
 * the call ends.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.net.NetFlag;
import valvadex.util.FileUtil;

public class GetSysIdWithNewTCP {
	static final int READ_MAX = 8 * 1024 * 1024;
	static long last_call = 0;

	public static short requestForSysId(int wsid, short platform, int oid) throws Throwable {

		long now = System.currentTimeMillis();
		// Within 5000 ms of the previous attempt, 0 is returned without contacting the server.
		// last_call is set before connecting, so a failed attempt also starts the wait.
		if (now - last_call < 5000) {
			return 0;
		}
		last_call = now;

		Configure conf = Configure.getInstance();

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int connection_timeout = conf.tcp_connection_timeout;

		Socket conn = new Socket();
		DataInputX in = null;
		DataOutputX out = null;

		try {
			conn.connect(new InetSocketAddress(InetAddress.getByName(host), port), connection_timeout);
			in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			// Any read after this point throws if no data arrives within 8 seconds.
			conn.setSoTimeout(8000);

			return prepareSysIdByServer(wsid, platform, oid, in, out);
		} finally {
			FileUtil.close(in);
			FileUtil.close(out);
			FileUtil.close(conn);
		}
	}

	static short prepareSysIdByServer(int wsid, short platform, int oid, DataInputX in, DataOutputX out)
			throws Throwable {

		try {
			// The pcode is built from wsid and platform, with zero as the third field.
			long pcode = new WsKey(wsid, platform, (short) 0).toLongPcode();
			int trkey = 0;

			// SysID 생성을 서버에 요청한다.
			out.writeByte(1);
			// The request is direction 1, command SYSID, pcode, oid, trkey 0 and an empty
			// int-length-prefixed body.
			out.writeByte(NetFlag.SYSID);
			out.writeLong(pcode);
			out.writeInt(oid);
			out.writeInt(trkey);
			out.writeIntBytes(new byte[0]);
			out.flush();

			// 응답을 수신한다.
			// direction + cmd + pcode + oid(int) + trkey(int) + data(byte[])
			int direction = in.readByte();
			byte cmd = in.readByte();
			pcode = in.readLong();
			oid = in.readInt();
			trkey = in.readInt();
			// The reply header fields are read only to consume them. The body is capped at
			// READ_MAX, which is 8 MiB.
			byte[] data = in.readIntBytes(READ_MAX);

			DataInputX d = new DataInputX(data);
			int sysid = d.readInt();
			// The id is read as an int and narrowed to a short, so values outside the short range
			// wrap.
			return (short) sysid;
		} catch (DataIOException e) {
			// DataIOException is unwrapped so callers see the underlying cause.
			throw e.getCause();
		}
	}
}

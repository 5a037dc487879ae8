/*
 * A small stand-in for the config base (ConfBase) server, which can't be had here: the side port of the stand-in
 * collector. It answers what valvadex.agent.conf.util.ConfBaseClientThread sends through TcpReqClientProxy (a 0xcafe
 * short, then an int-length MapValue {cmd=get, id, filetime}) with a MapValue {exist, filetime, config} in the same
 * frame. The config is the key=value file given; filetime (the file's time) and config come only when the agent's
 * filetime differs from it, so an unchanged file reads as no change.
 */
package valvadex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

public class ConfBase {
	/** Serves the file on the port (0 takes a free one) and returns the port bound. */
	static int start(int port, final File file) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		System.out.println("stand-in ConfBase listening on " + server.getLocalSocketAddress() + " for " + file);
		Thread accept = new Thread("ConfBase") {
			public void run() {
				while (true) {
					try {
						serve(server.accept(), file);
					} catch (Exception e) {
						System.out.println("confbase: " + e);
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** One request per connection, as the agent opens a new one for each poll. */
	static void serve(Socket s, File file) throws IOException {
		try {
			s.setSoTimeout(8000);
			DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
			if (in.readUnsignedShort() != 0xcafe)
				return;
			MapValue req = (MapValue) new DataInputX(in.readIntBytes(8 * 1024 * 1024)).readValue();
			MapValue r = new MapValue();
			r.put("exist", file.isFile());
			if (file.isFile() && file.lastModified() != req.getLong("filetime")) {
				Properties p = new Properties();
				FileInputStream f = new FileInputStream(file);
				try {
					p.load(f);
				} finally {
					f.close();
				}
				MapValue config = new MapValue();
				for (String k : p.stringPropertyNames()) {
					config.put(k, p.getProperty(k));
				}
				r.put("filetime", file.lastModified());
				r.put("config", config);
			}
			System.out.println("confbase " + req + " -> " + r);
			out.writeShort(0xcafe);
			out.writeIntBytes(DataOutputX.toBytes(r));
			out.flush();
		} finally {
			s.close();
		}
	}
}

/*
 * A small stand-in for the collector server, which can't be had here. It speaks the session frame of
 * valvadex.agent.net.TcpSession, answers the handshake, time sync and sysid requests, sends a keep-alive
 * every 3 s, prints one line per pack received (a ProfilePack's steps one more line each, a StatHttpcPack's
 * records on its line; hashes shown with the text a TextPack brought), and sends control commands typed on
 * standard input ("<id> key=value ...", values as read by value()) to the connected agents, printing their replies.
 */
package valvadex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ProfileStepSplitPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.net.NetFlag;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

public class Collector {
	static final CopyOnWriteArrayList<Conn> conns = new CopyOnWriteArrayList<Conn>();
	static final Map<Long, String> pending = new ConcurrentHashMap<Long, String>();
	static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());
	static final AtomicInteger sysids = new AtomicInteger();
	static final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

	public static void main(String[] args) throws Exception {
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("stand-in collector listening on " + server.getLocalSocketAddress());
		if (args.length > 2) // the ConfBase side port and its config file
			ConfBase.start(Integer.parseInt(args[1]), new java.io.File(args[2]));
		Thread accept = new Thread() {
			public void run() {
				while (true) {
					try {
						new Conn(server.accept()).start();
					} catch (Exception e) {
						System.out.println("accept: " + e);
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		Thread keepAlive = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						return;
					}
					ParamPack p = new ParamPack();
					p.id = 1;
					broadcast(p);
				}
			}
		};
		keepAlive.setDaemon(true);
		keepAlive.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] t = line.trim().split("\\s+");
			if (t[0].length() == 0)
				continue;
			try {
				ParamPack p = new ParamPack();
				p.id = Integer.parseInt(t[0]);
				p.requestId = requestIds.incrementAndGet();
				for (int i = 1; i < t.length; i++) {
					int eq = t[i].indexOf('=');
					p.put(t[i].substring(0, eq), value(t[i].substring(eq + 1)));
				}
				pending.put(p.requestId, line);
				System.out.println("request " + p.requestId + " to " + broadcast(p) + " agent(s): " + p);
			} catch (Exception e) {
				System.out.println("usage: <control id> [key=value ...]  (" + e + ")");
			}
		}
		accept.join(); // standard input closed: go on serving
	}

	/** A console value: [a,b] a list, {a=1,b=} a map, @file the file's bytes, digits a number, else text. */
	static Value value(String v) throws IOException {
		boolean list = v.startsWith("[") && v.endsWith("]"), map = v.startsWith("{") && v.endsWith("}");
		if (list || map) {
			String in = v.substring(1, v.length() - 1);
			ListValue l = new ListValue();
			MapValue m = new MapValue();
			for (String e : in.length() == 0 ? new String[0] : in.split(",")) {
				int eq = e.indexOf('=');
				if (list)
					l.add(value(e));
				else
					m.put(e.substring(0, eq), value(e.substring(eq + 1)));
			}
			return list ? l : m;
		}
		if (v.startsWith("@"))
			return new BlobValue(Files.readAllBytes(Paths.get(v.substring(1))));
		return v.matches("-?\\d+") ? new DecimalValue(Long.parseLong(v)) : new TextValue(v);
	}

	/** Sends the pack to every connection past its handshake; returns how many got it. */
	static int broadcast(ParamPack p) {
		byte[] body = DataOutputX.toBytes(p);
		int n = 0;
		for (Conn c : conns) {
			if (c.ready) {
				c.write(NetFlag.NORMAL, body);
				n++;
			}
		}
		return n;
	}

	static class Conn extends Thread {
		final Socket socket;
		DataInputX in;
		DataOutputX out;
		volatile boolean ready;
		long pcode;
		int oid;
		int transferKey;
		int cypherLevel;

		Conn(Socket s) {
			this.socket = s;
			setDaemon(true);
		}

		public void run() {
			String who = String.valueOf(socket.getRemoteSocketAddress());
			System.out.println("connected " + who);
			conns.add(this);
			try {
				in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					in.readByte();
					byte code = in.readByte();
					pcode = in.readLong();
					oid = in.readInt();
					in.readInt();
					byte[] body = in.readIntBytes(64 * 1024 * 1024);
					if (code == NetFlag.HANDSHAKE) {
						cypherLevel = new DataInputX(body).readInt();
						Random random = new Random();
						transferKey = random.nextInt();
						byte[] secureKey = new byte[16];
						random.nextBytes(secureKey);
						write(NetFlag.HANDSHAKE, new DataOutputX().writeInt(transferKey).writeBlob(secureKey)
								.writeInt(0).toByteArray());
						ready = true;
						System.out.println("handshake " + who + " pcode=" + pcode + " oid=" + oid + " cypher_level="
								+ cypherLevel);
					} else if (code == NetFlag.TIME_SYNC) {
						long agentTime = new DataInputX(body).readLong();
						write(NetFlag.TIME_SYNC, new DataOutputX().writeLong(agentTime)
								.writeLong(System.currentTimeMillis()).toByteArray());
					} else if (code == NetFlag.SYSID) {
						int sysid = sysids.incrementAndGet();
						write(NetFlag.SYSID, DataOutputX.toBytes(sysid));
						System.out.println("sysid " + sysid + " to " + who + " pcode=" + pcode);
					} else if (code >= 0 && cypherLevel > 0 && NetFlag.getSecureMask(code) != 0) {
						System.out.println("oid=" + oid + " code=" + code + " " + body.length + " bytes, not decoded (cypher_level="
								+ cypherLevel + ")");
					} else if (code >= 0) {
						try {
							print(new DataInputX(body).readPack(), "");
						} catch (Exception e) {
							System.out.println("oid=" + oid + " code=" + code + " " + body.length + " bytes, bad pack: " + e);
						}
					} else {
						System.out.println("oid=" + oid + " unknown code " + code);
					}
				}
			} catch (Exception e) {
				System.out.println("closed " + who + ": " + e);
			} finally {
				conns.remove(this);
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}

		synchronized void write(byte code, byte[] body) {
			try {
				out.writeByte(0).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(transferKey).writeIntBytes(body);
				out.flush();
			} catch (RuntimeException e) {
				System.out.println("write failed: " + e);
				try {
					socket.close();
				} catch (Exception x) {
				}
			}
		}
	}

	static void print(Pack p, String indent) throws Exception {
		if (p instanceof ParamPack && ((ParamPack) p).response) {
			ParamPack pp = (ParamPack) p;
			String cmd = pending.remove(pp.requestId);
			System.out.println(indent + "reply to request " + pp.requestId + (cmd == null ? "" : " [" + cmd + "]") + ": "
					+ pp.toFormatString());
			return;
		}
		String s = String.valueOf(p).replace('\n', ' ');
		if (p instanceof ProfileStepSplitPack) {
			ProfileStepSplitPack sp = (ProfileStepSplitPack) p;
			s = "txid=" + sp.txid + " inx=" + sp.inx + " steps=" + Step.toObjects(sp.steps).length + " " + s;
		}
		int oid = p instanceof AbstractPack ? ((AbstractPack) p).oid : 0;
		if (p instanceof TextPack) {
			StringBuilder sb = new StringBuilder();
			for (TextPack.TextRec r : ((TextPack) p).records) {
				texts.put(r.hash, r.text.value);
				sb.append(" [type=").append(r.type).append(" ").append(r.hash).append("=").append(r.text.toString(100))
						.append(r.param == null ? "" : "(sql param)").append("]");
			}
			s = ((TextPack) p).records.size() + " records" + (sb.length() > 300 ? sb.substring(0, 300) + "..." : sb);
		} else if (p instanceof CounterPack1) {
			CounterPack1 c = (CounterPack1) p;
			s = "tps=" + c.tps + " service_count=" + c.service_count + " service_error=" + c.service_error
					+ " resp_time=" + c.resp_time + " active=" + c.active_tx_count
					+ pools(" db_num_active=", c.db_num_active) + pools(" db_num_idle=", c.db_num_idle);
		} else if (p instanceof StatHttpcPack) {
			StringBuilder sb = new StringBuilder(((StatHttpcPack) p).records.size() + " records");
			for (HttpcRec r : ((StatHttpcPack) p).records)
				sb.append(" [url=").append(text(r.url)).append(" host=").append(text(r.host)).append(" port=").append(r.port)
						.append(" count=").append(r.count_total).append(" error=").append(r.count_error).append(" time=")
						.append(r.time_sum).append("]");
			s = sb.toString();
		} else if (p instanceof ProfilePack && ((ProfilePack) p).transaction != null) {
			TxRecord t = ((ProfilePack) p).transaction;
			s = "txid=" + t.txid + " service=" + text(t.service) + " status=" + t.status + " elapsed=" + t.elapsed
					+ " error=" + (t.error == 0 ? "0" : t.error + " " + t.error_class + ": " + t.error_message)
					+ " sql=" + t.sqlCount + " httpc=" + t.httpcCount + " caller=" + t.mcaller;
		}
		System.out.println(indent + p.getClass().getSimpleName() + " oid=" + oid + " "
				+ (s.length() > 350 ? s.substring(0, 350) + "..." : s));
		if (p instanceof ProfilePack) {
			for (Step st : Step.toObjects(((ProfilePack) p).steps)) {
				System.out.println(indent + "  step " + fields(st));
			}
		}
		if (p instanceof ZipPack) {
			ZipPack z = (ZipPack) p;
			DataInputX d = new DataInputX(z.status == 1 ? unzip(z.records) : z.records);
			for (int i = 0; i < z.recordCount; i++) {
				print(d.readPack(), indent + "  ");
			}
		}
	}

	/** A CounterPack1's connection counts by pool (named by hash), when it has them. */
	static String pools(String label, IntIntMap m) {
		if (m == null || m.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder(label).append('{');
		for (IntEnumer en = m.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			sb.append(text(k)).append('=').append(m.get(k)).append(en.hasMoreElements() ? ", " : "}");
		}
		return sb.toString();
	}

	/** The text a dictionary hash stands for, when a TextPack brought it. */
	static String text(int hash) {
		String t = texts.get(hash);
		return t == null ? String.valueOf(hash) : hash + "(" + t + ")";
	}

	/** A step's type and its set public fields; hashes shown with their text when known. */
	static String fields(Step st) throws Exception {
		StringBuilder sb = new StringBuilder(st.getClass().getSimpleName());
		for (Field f : st.getClass().getFields()) {
			Object v = f.get(st);
			if (Modifier.isStatic(f.getModifiers()) || v == null)
				continue;
			if (v instanceof Integer)
				v = text((Integer) v);
			else if (v instanceof int[])
				v = Arrays.toString((int[]) v);
			else if (v instanceof byte[])
				v = ((byte[]) v).length + " bytes";
			String t = String.valueOf(v).replaceAll("\\s+", " ");
			if (t.length() > 200)
				t = t.substring(0, 200) + "...";
			if (!t.matches("|0|false|0 bytes"))
				sb.append(' ').append(f.getName()).append('=').append(t);
		}
		return sb.toString();
	}

	/** Inflates what CompressUtil.doZip wrote (gzip). */
	static byte[] unzip(byte[] b) throws Exception {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(b));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}

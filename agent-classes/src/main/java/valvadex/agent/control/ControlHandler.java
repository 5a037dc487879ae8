/*
 * Runs a single daemon worker thread that takes command packs off a bounded queue and answers them
 * one at a time. Callers hand packs to add(); run() pulls each one and process() passes parameter
 * packs to handle(), which switches on the numeric id. For most ids, handle() writes results or an
 * "error" entry into the same pack and sends p.reponse() through DataPackSender.sendResponseHide.
 * Because one thread serves every command, a slow one such as a heap dump or a one-second wait
 * after thread control delays every pack queued behind it. The singleton instance, the queue and
 * the Configure object are the state shared between callers and the worker.
 */
package valvadex.agent.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.ds.ConnPoolStatusProxy;
import valvadex.agent.control.dyna.DynaBCIHelper;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.agent.control.dyna.DynaBCIService;
import valvadex.agent.control.exec.AgentExec;
import valvadex.agent.control.profile.DynaMethodProfile;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.ToolsMainFactory;
import valvadex.agent.topology.StatusDetector;
import valvadex.agent.trace.MethodStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.agent.trace.sql.DBType;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder;
import valvadex.agent.util.HomeUtil;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.topology.NODE;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Extends Thread so the singleton can run its own consumer loop; getInstance() is the only place
 * in this class that creates and starts it.
 */
public class ControlHandler extends Thread {

	/**
	 * Lazily created on first use and guarded by the synchronized getInstance().
	 */
	private static ControlHandler instance;

	/**
	 * Synchronized so that concurrent first calls create and start only one handler thread. The
	 * thread is marked daemon, so it does not keep the JVM alive, and it is named through
	 * ThreadNameUtil before start(). Later calls return the instance that is already running.
	 */
	public static final synchronized ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	/**
	 * Producer side of the queue, callable from any thread; how a full queue is handled is decided
	 * by RequestQueue.put.
	 */
	public void add(Pack p) {
		queue.put(p);
	}

	/**
	 * Capacity of 100 is given at construction; add() fills it and the single run() loop drains
	 * it.
	 */
	private RequestQueue<Pack> queue = new RequestQueue<>(100);

	/**
	 * Loops forever. Each Throwable from process() is logged and swallowed, so one failing command
	 * cannot end the thread and leave later packs unanswered.
	 */
	public void run() {
		for (;;) {
			Pack p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				Logger.println("A220", 10, t);
			}
		}
	}

	/**
	 * Only PARAM_PACK is dispatched; any other pack type is logged with its contents and dropped
	 * without a reply.
	 */
	private void process(Pack p) {
		switch (p.getPackType()) {
		case PackEnum.PARAM_PACK:
			if (conf.debug_param_pack_enabled) {
				Logger.println("ParamPack", ((ParamPack) p).toFormatString());
			}
			handle((ParamPack) p);
			break;
		default:
			Logger.println("A221", 10, p);
			break;
		}
	}

	/**
	 * Shared configuration singleton whose flags are read each time a pack is handled rather than
	 * copied at startup.
	 */
	Configure conf = Configure.getInstance();

	/**
	 * Each case reads its inputs from the pack, puts its results back into that same pack and then
	 * sends p.reponse(). An id with no matching case falls through and sends no reply.
	 */
	private void handle(ParamPack p) {
		switch (p.id) {
		// A keep-alive gets no reply; it only optionally logs when it was received.
		case 1: // keep-alive
			if (this.conf.debug_param_keepalive_pack_enabled) {
				Logger.println("KEEPALIVE RECV TIME : " + DateUtil.ymdhms(DateUtil.currentTime()));
			}
			break;
		// CONFIG
		case 4: {
			MapValue m = CmdConfig.readConfig();
			p.setMapValue(m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 7: { // thread list
			MapValue m = ThreadUtil.getThreadList();
			p.put("thread_list", m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 8: { // thread detail
			long threadId = p.getLong("thread_id");
			MapValue m = ThreadUtil.getThreadDetail(threadId);
			// The detail is keyed by the thread id as text, so id 42 gives the key "42", and the
			// caller can look it up by the id it sent.
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 9: { // call stack of an active transaction
			long thread_id = p.getLong("thread_id");
			long txid = p.getLong("txid");
			// A txid of 0 is treated as absent, and profile_seq is used instead.
			if (txid == 0) {
				txid = p.getLong("profile_seq");
			}
			MapValue m = new MapValue();
			Value stack = ActiveTx.getCallStackOnly(txid);
			m.put("callstack", stack);
			p.put("" + thread_id, m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 10: { // heap histogram
			String filter = p.getText("filter");
			try {
				ListValue m = ToolsMainFactory.heaphisto(filter);
				p.put("heaphisto", m);
			} catch (Throwable t) {
				// Failures are returned in "error" instead of escaping, so the caller still
				// receives a reply; most later cases follow the same pattern.
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;

		}
		case 11: { // loaded class list
			String filter = p.getText("filter");
			try {
				MapValue m = ClassCtrHelper.getLoadedClassList(filter);
				p.put("classlist", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 12: { // environment
			try {
				MapValue m = getenv();
				p.put("env", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 13: { // run gc
			try {
				Runtime rt = Runtime.getRuntime();
				long total1 = rt.totalMemory();
				// Used memory is total minus free, taken just before and just after System.gc().
				// For example, total 512 MB with 200 MB free gives before-u 312 MB, and a smaller
				// after-u shows what the collection reclaimed.
				long used1 = total1 - rt.freeMemory();
				System.gc();
				long total2 = rt.totalMemory();
				long used2 = total2 - rt.freeMemory();
				MapValue m = new MapValue();
				m.put("before-t", total1);
				m.put("before-u", used1);
				m.put("after-t", total2);
				m.put("after-u", used2);
				p.put("gc", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 14: { // update and reload config file
			try {
				Configure conf = Configure.getInstance();
				MapValue map = (MapValue) p.get("config");
				if (map != null) {
					// Entries with an empty value become removals; the others become key/value
					// pairs at matching positions in keys and values. ConfigMake.reset then
					// rewrites the property file with both.
					List<String> removes = new ArrayList<>();
					List<String> keys = new ArrayList<>();
					List<String> values = new ArrayList<>();
					StringEnumer en = map.keys();
					while (en.hasMoreElements()) {
						String key = en.nextString();
						String value = map.getText(key);
						if (StringUtil.isEmpty(value)) {
							removes.add(key);
						} else {
							keys.add(key);
							values.add(value);
						}
					}
					ConfigMake.reset(conf.getPropertyFile(), keys, values, removes);
				}
				// The file is reloaded and returned even when no "config" map was sent, so a
				// request without one simply reads the current settings.
				map = ConfigMake.load(conf.getPropertyFile());
				p.put("config", map);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 15: { // socket stack tracing
			ListValue list = p.getList("sockets");
			String cmd = p.getText("cmd");

			try {
				// A set, unset or clear applies only when both cmd and the socket list are
				// present, and an unknown cmd is ignored. The current socket list is returned in
				// every case.
				if (cmd != null && list != null) {
					if ("set".equals(cmd)) {
						SocketHelper.setStackOrder(list);
					} else if ("unset".equals(cmd)) {
						SocketHelper.unsetStackOrder(list);
					} else if ("clear".equals(cmd)) {
						SocketHelper.clearStack(list);
					}
				}
				MapValue m = SocketHelper.getSocketList();
				if (m != null) {
					p.put("order", m);
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 16: { // loaded class detail
			boolean isBytes = p.getBoolean("is_body");
			boolean detail = p.getBoolean("detail");
			String classname = p.getText("classname");
			// Class names beginning with "valvadex." never take the byte path, so for those
			// classes only the text description is returned.
			boolean isValvadex = classname != null && classname.startsWith("valvadex.");
			try {
				if (isBytes && isValvadex == false) {
					ClassCtrHelper.ClassInfo m = ClassCtrHelper.getClassInfoBin(classname, detail);
					if (m != null) {
						p.put("class", m.txt);
						if (m.bytes != null) {
							p.put("bytes", new BlobValue(m.bytes));
						}
					}
				} else {
					String m = ClassCtrHelper.getClassInfo(classname, detail);
					p.put("class", m);
				}
			} catch (Throwable t) {
				Logger.println("LOADED_CLASS_DETAIL", 10000, t);
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 17: { // redefine class
			Configure conf = Configure.getInstance();
			String classname = p.getText("classname");
			// The profile text is cut at "(" to get a hook method. When that is non-empty, it is
			// added to hook_method_patterns in the property file, and the configuration is
			// reloaded only if addProfile reports success.
			String hook_method = StringUtil.cutOut(p.getText("profile"), "(");
			if (StringUtil.isNotEmpty(hook_method)) {
				// While tracing from stack is enabled, the request is refused with an error reply
				// and nothing is redefined.
				if (ConfTrace.trace_from_stack_enabled) {
					p.put("error", "Profile-from-stack, not allowed");
					DataPackSender.sendResponseHide(p.reponse());
					break;
				}
				boolean ok = ConfigMake.addProfile(conf.getPropertyFile(), "hook_method_patterns", hook_method);
				if (ok) {
					conf.reload();
				}
				// The class to redefine is derived from the hook method and replaces the classname
				// field sent in the pack.
				classname = StringUtil.cutOut(hook_method, ".");
			}

			try {
				String error = ClassCtrHelper.getClassRedefine(classname);
				if (error != null) {
					p.put("error", error);
				} else {
					p.put("message", "ok");
				}

			} catch (Throwable t) {
				Logger.println("redefine: " + classname + " " + t);
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 18: { // trace jar list
			try {
				String[] jarSet = HomeUtil.getTraceJarFiles();
				p.put("files", new ListValue().add(jarSet));
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 19: { // trace jar upload
			try {
				String file = p.getText("file");
				long pos = p.getLong("pos");
				Value v = p.get("data");
				long size = p.getLong("size");
				int crc = p.getInt("crc");
				// A pack carrying a blob writes its bytes at pos. A pack with no data but a
				// non-zero crc and a positive size completes the file through HomeUtil.done, so an
				// upload is a series of chunk packs followed by one finishing pack. Anything else
				// gets "invalid data".
				if (file != null && v != null && v.getValueType() == ValueEnum.BLOB) {
					byte[] data = ((BlobValue) v).value;
					HomeUtil.save(file, pos, data);
					p.put("ok", new BooleanValue(true));
				} else {
					if (crc != 0 && size > 0 && v == null) {
						HomeUtil.done(file, size, crc);
						p.put("ok", new BooleanValue(true));
					} else {
						p.put("error", "invalid data");
					}
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 20: { // trace jar delete
			try {
				String jarName = p.getText("file");
				// A missing file name is not an error; the reply still reports ok.
				if (jarName != null) {
					HomeUtil.delete(jarName);
				}
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 21: { // reset text agent
			// No reply is sent for this command.
			DataTextAgent.getInstance().reset();
			break;
		}
		case 22: { // log file list
			MapValue names = Logger.getLogFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 23: { // log file content
			String file = p.getText("file");
			long endpos = p.getLong("pos");
			long length = p.getLong("length");
			// Each read is capped at 8000; a request for 20000 reads 8000. The returned before and
			// next positions let the caller page through the file.
			length = Math.min(length, 8000);
			Logger.LogData log = Logger.read(file, endpos, length);
			if (log != null) {
				p.put("before", log.before);
				p.put("next", log.next);
				p.put("text", log.text);
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 24: { // thread control
			long threadId = p.getLong("thread_id");
			String skey = p.getText("skey");
			// Starts at 500 and is overwritten in every branch, using HTTP-style codes. 401 means
			// the skey failed ParamSecurity, 400 means no trace context or thread exists for the
			// id, 204 means an unknown action, 200 means done and 500 means the action threw.
			int status = 500;
			if (ParamSecurity.isSafeThreadKill(skey)) {
				String action = p.getText("action");
				try {
					// Only threads that currently have a TraceContext can be controlled; other
					// thread ids get 400.
					TraceContext ctx = TraceContextManager.findThread(threadId);
					if (ctx == null || ctx.thread == null) {
						status = 400;// 400 Bad Request
					} else {
						if ("interrupt".equalsIgnoreCase(action)) {
							ctx.thread.interrupt();
							// Gives the thread a second to react before its detail is read for the
							// reply.
							ThreadUtil.sleep(1000);
							status = 200;// 200 ok
						} else if ("stop".equalsIgnoreCase(action)) {
							String msg = "THREAD STOP id=" + ctx.thread.getId() + " name=" + ctx.thread.getName();
							Logger.println(msg);
							ctx.thread.stop();
							ThreadUtil.sleep(1000);
							status = 200;// 200 ok
						} else if ("resume".equalsIgnoreCase(action)) {
							ctx.thread.resume();
							ThreadUtil.sleep(1000);
							status = 200;// 200 ok
						} else if ("suspend".equalsIgnoreCase(action)) {
							ctx.thread.suspend();
							ThreadUtil.sleep(1000);
							status = 200;// 200 ok
						} else {
							status = 204;// 204 no content
						}

					}
				} catch (Throwable t) {
					status = 500;// 500 internal server error
				}
			} else {
				status = 401;// 401 not authorized
			}
			// The thread detail is returned with the status even when the request was refused or
			// the thread was not found.
			MapValue m = ThreadUtil.getThreadDetail(threadId);
			m.put("status", status);
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 25: { // active transaction list
			int maxcount = p.getInt("maxcount");
			int mintime = p.getInt("mintime");
			String appctx = p.getText("appctx");
			MapValue m = ActiveTx.getActiveTxList(mintime, maxcount, appctx);
			p.put("active", m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 26: { // active transaction detail
			long txid = p.getLong("txid");
			if (txid == 0) {
				// Falls back to the "profile" entry when txid is 0.
				txid = p.getLong("profile");
			}
			MapValue m = ActiveTx.getActiveTxDetail(txid);
			p.put("detail", m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 27: { // topology node status
			NODE node = new StatusDetector().process();
			if (node != null) {
				// The node is serialized into a blob; if detection yields no node, the reply
				// carries no node entry.
				p.put("node", new BlobValue(node.toBytes()));
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 31: { // thread dump file list
			MapValue names = ThreadDump.getDumpFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 32: { // thread dump file content
			String file = p.getText("file");
			String log = ThreadDump.read(file);
			if (log != null) {
				p.put("text", log);
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 37: // thread dump
			try {
				// The thread dump is written straight into the pack p.
				ToolsMainFactory.threadDump(p);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		case 38: { // heap dump
			try {
				String cmd = p.getText("cmd");
				// "dump" runs only while heapdump_enabled is set, and "list" returns the stored
				// dump files. Any other cmd is answered with the pack unchanged.
				if (cmd != null && cmd.equals("dump")) {
					if (Configure.getInstance().heapdump_enabled) {
						String error = AgentHeapDump.callHeapDump(p);
						if (error != null) {
							p.put("error", error);
						}
					} else {
						p.put("error", "heap dump disabled");
					}
				} else if (cmd != null && cmd.equals("list")) {
					MapValue list = AgentHeapDump.listHeapDump();
					p.put("files", list);
					p.put("ok", new BooleanValue(true));
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 44: { // url normalization
			try {
				String type = p.getText("type");
				// A null type or "service" targets the inbound request URL tree, and "httpc"
				// targets outbound HTTP URLs. The two branches otherwise follow the same steps.
				if (type == null || "service".equals(type)) {
					boolean rebuild = p.getBoolean("#rebuild");
					boolean reset = p.getBoolean("#reset");
					// Removed rather than read so that the possibly large URL list is not echoed
					// back in the reply.
					ListValue urls = (ListValue) p.remove("urls");
					if (urls != null) {
						// Without #reset the URLs are added to the stored set; with #reset they
						// replace it. The tree is rebuilt only when #rebuild is set or the map
						// reports a change, so an unchanged set costs no rebuild.
						if (reset == false) {
							boolean ischanged = UrlNormPathTreeBuilder.urlNormMap.addUrls(urls);
							if (ConfDebug.debug_urlnorm) {
								Logger.green("UrlNorm addUrls() urls=" + urls.size() + " ischanged=" + ischanged
										+ " rebuild=" + rebuild);
							}
							if (rebuild || ischanged) {
								UrlNormPathTreeBuilder.build("ServerRequest", null);
							}
						} else {
							boolean ischanged = UrlNormPathTreeBuilder.urlNormMap.resetUrls(urls);
							if (ConfDebug.debug_urlnorm) {
								Logger.green("UrlNorm resetUrls() urls=" + urls.size() + " ischanged=" + ischanged
										+ " rebuild=" + rebuild);
							}
							if (rebuild || ischanged) {
								UrlNormPathTreeBuilder.build("ServerRequest", null);
							}
						}
					}
					p.put("ok", new BooleanValue(true));
				} else if ("httpc".equals(type)) {
					boolean rebuild = p.getBoolean("#rebuild");
					boolean reset = p.getBoolean("#reset");
					ListValue urls = (ListValue) p.remove("urls");
					if (urls != null) {
						if (reset == false) {
							boolean ischanged = HttpcURLNormBuilder.urlNormMap.addUrls(urls);
							if (ConfDebug.debug_urlnorm) {
								Logger.yellow("UrlNorm", "addHttpUrls() urls=" + urls.size() + " ischanged="
										+ ischanged + " rebuild=" + rebuild);
							}
							if (rebuild || ischanged) {
								HttpcURLNormBuilder.build("ServerRequest");
							}
						} else {
							boolean ischanged = HttpcURLNormBuilder.urlNormMap.resetUrls(urls);
							if (ConfDebug.debug_urlnorm) {
								Logger.yellow("UrlNorm", "resetHttpcUrls() urls=" + urls.size() + " ischanged="
										+ ischanged + " rebuild=" + rebuild);
							}
							if (rebuild || ischanged) {
								HttpcURLNormBuilder.build("ServerRequest");
							}
						}
					}
					p.put("ok", new BooleanValue(true));
				} else {
					p.put("error", "not supported type: " + type);
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 46: { // active transactions for a db session
			String dbtype = p.getText("dbtype");
			// Session numbers are coerced to int by CastUtil.cint, and the database type name is
			// mapped to its code before the lookup.
			int sid = CastUtil.cint(p.get("sid"));
			int serial = CastUtil.cint(p.get("serial"));
			int inst = CastUtil.cint(p.get("inst"));
			int dbtypeCode = DBType.getDBCodeForDBName(dbtype);

			MapValue m = ActiveDBTxForSID.getActiveTxList(dbtypeCode, sid, serial, inst);
			if (m != null) {
				p.put("detail", m);
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 50: {
			// Each command reads its inputs before p.clear(), because clearing drops the request
			// fields; only the results go back. The checks are separate ifs on one value, so at
			// most one runs, and an unknown cmd sends no reply.
			String cmd = p.getText("cmd");
			// for dyna-bci
			if ("get-top".equals(cmd)) {
				String type = p.getText("type");
				p.clear();
				p.put("result", DynaBCIHelper.getTopPackage());
				if ("transaction".equals(type)) {
					p.put("option", DynaBCIService.option());
				} else if ("method".equals(type)) {
					p.put("option", DynaBCIMethod.option());
				}
				DataPackSender.sendResponseHide(p.reponse());
			}

			if ("get-package".equals(cmd)) {
				String top = p.getText("top");
				p.clear();
				p.put("result", DynaBCIHelper.getPackageList(top));
				DataPackSender.sendResponseHide(p.reponse());

			}
			if ("get-class".equals(cmd)) {
				String type = p.getText("type");
				String pkg = p.getText("package");
				p.clear();
				// getClass also pushes the fetched class list to the service or method helper; the
				// result is omitted when the package has no classes.
				StringKeyLinkedMap<Boolean> classMap = getClass(type, pkg);
				if (classMap.size() > 0) {
					p.put("result", DynaBCIHelper.toMap(classMap));
				}
				DataPackSender.sendResponseHide(p.reponse());
			}

			if ("apply-class".equals(cmd)) {
				String type = p.getText("type");
				ListValue option = p.getList("option");
				MapValue classes = (MapValue) p.get("classes");
				// An unrecognized type still receives a reply, with neither result nor error.
				p.clear();

				if ("transaction".equals(type)) {
					String err = DynaBCIService.apply(classes, option);
					if (err != null) {
						p.put("error", err);
					} else {
						p.put("result", "ok");
					}
				} else if ("method".equals(type)) {
					String err = DynaBCIMethod.apply(classes, option);
					if (err != null) {
						p.put("error", err);
					} else {
						p.put("result", "ok");
					}
				}
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
		case 105: { // collection list
			String filter = p.getText("filter");
			try {
				MapValue m = CollectionHolder.getList(filter);
				p.put("result", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;

		}
		case 110: { // dynamic method profiling
			String cmd = p.getText("cmd");
			// prepare pairs each class name with the option at the same index for method, argument
			// and return profiling. apply hands the whole pack to DynaProfileControl, and other
			// cmd values get no reply.
			if ("prepare".equals(cmd)) {
				try {
					ListValue nameLv = p.getList("class");
					prepare(DynaProfileControl.methodProfile, nameLv, p.getList("trace_method"));
					prepare(DynaProfileControl.capArgProfile, nameLv, p.getList("trace_arg"));
					prepare(DynaProfileControl.capReturnProfile, nameLv, p.getList("trace_return"));
					p.put("ok", new BooleanValue(true));
				} catch (Exception e) {
					p.put("error", e.getMessage());
				}
				DataPackSender.sendResponseHide(p.reponse());
			}
			if ("apply".equals(cmd)) {
				DynaProfileControl.apply(p);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
		case 301: { // connection pool status
			String context = p.getText("context");
			String name = p.getText("name");
			String key = p.getText("key");
			MapValue m = ConnPoolStatusProxy.getDataSourceInfo(context, name, key);
			// A null result from the proxy is reported as "not supported".
			if (m != null) {
				p.put("result", m);
				p.put("ok", new BooleanValue(true));
			} else {
				p.put("error", "not supported");
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 302: { // method statistics
			int index = p.getInt("index");
			int max = p.getInt("max");
			boolean reset = p.getBoolean("reset");
			String filter = p.getText("filter");

			// Entries are read before the optional reset, so the reply holds the statistics as
			// they were before clearing.
			MapValue table = MethodStat.getEntry(index, max, filter);
			if (table != null) {
				p.put("result", table);
			}
			if (reset) {
				MethodStat.reset();
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 303: { // blocking detection
			String cmd = p.getText("cmd");
			String filter = p.getText("filter");
			// A missing cmd is treated as "get"; any other cmd receives a reply without a result.
			if ("get".equals(cmd) || cmd == null) {
				MapValue table = BlockingDetect.getInstance().getList(filter);
				if (table != null) {
					p.put("result", table);
				}
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 701: { // agent info / environment
			String cmd = p.getText("cmd");
			// "env" reuses getenv(), the same map as id 12; an unknown cmd receives a reply with
			// neither data nor result.
			if ("info".equals(cmd)) {
				MapValue m = AgentDataHelp.getinfo();
				p.put("data", m);
				p.put("result", "ok");
			} else if ("env".equals(cmd)) {
				MapValue m = getenv();
				p.put("data", m);
				p.put("result", "ok");
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 702: { // agent exec
			String cmd = p.getText("cmd");
			// The pack is cleared after its inputs are used, so request fields are not echoed. An
			// unknown cmd is answered with an error and result "fail".
			if ("update".equals(cmd)) {
				AgentExec.update(p.getText("source"));
				p.clear();
				p.put("result", "ok");
			} else if ("exec".equals(cmd)) {
				String data = AgentExec.exec(p);
				p.clear();
				p.put("data", data);
				p.put("result", "ok");
			} else {
				p.clear();
				p.put("error", "unknown command: " + cmd);
				p.put("result", "fail");
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		}

	}

	/**
	 * Builds the environment map from two sources. System properties are included when
	 * agent_env_jvm_enabled is set, sorted by name, and any key whose lower-case form is in
	 * agent_env_ignore_keys is skipped. OS variables are included when agent_env_system_enabled is
	 * set. If nothing was added, including when every key was ignored, the map holds only
	 * AgentEnv=disabled.
	 */
	private MapValue getenv() {
		MapValue m = new MapValue();
		if (conf.agent_env_jvm_enabled) {
			Properties pp = System.getProperties();
			String[] keys = SortUtil.sort_string(pp.keys(), pp.size());
			for (String key : keys) {
				if (conf.agent_env_ignore_keys.hasKey(key.toLowerCase()))
					continue;
				String value = pp.getProperty(key);
				m.put(key, new TextValue(value));
			}
		}
		if (conf.agent_env_system_enabled) {
			getSysEnv(m);
		}
		if (m.size() == 0) {
			m.put("AgentEnv", "disabled");
		}
		return m;
	}

	/**
	 * Fetches the class list for the package and, only when it is non-empty, passes it to the
	 * transaction or method helper chosen by type before returning it.
	 */
	private StringKeyLinkedMap<Boolean> getClass(String type, String pkg) {
		StringKeyLinkedMap<Boolean> classMap = DynaBCIHelper.getClassList(pkg);
		if (classMap.size() > 0) {
			if ("transaction".equals(type)) {
				DynaBCIService.update(classMap);
			} else if ("method".equals(type)) {
				DynaBCIMethod.update(classMap);
			}
		}
		return classMap;
	}

	/**
	 * Does nothing if either list is null. Otherwise it walks up to the shorter list, so three
	 * class names with two options update only the first two classes.
	 */
	private void prepare(DynaMethodProfile p, ListValue nameLv, ListValue optLv) {
		if (nameLv == null || optLv == null) {
			return;
		}

		for (int i = 0; i < nameLv.size() && i < optLv.size(); i++) {
			String className = nameLv.getString(i);
			String opt = optLv.getString(i);
			DynaProfileControl.update(p, className, opt);
		}
	}

	/**
	 * Variable names are stored with a "(env) " prefix so they cannot clash with a system property
	 * of the same name. A failure reading the environment, such as a SecurityException, is
	 * swallowed, leaving the properties already gathered in m.
	 */
	private void getSysEnv(MapValue m) {
		try {
			Map<String, String> env = System.getenv();
			String[] keys = SortUtil.sort_string(env.keySet().iterator(), env.size());
			for (String key : keys) {
				if (conf.agent_env_ignore_keys.hasKey(key.toLowerCase()))
					continue;
				String value = env.get(key);
				m.put("(env) " + key, new TextValue(value));
			}
		} catch (Throwable e) {
		}
	}

}

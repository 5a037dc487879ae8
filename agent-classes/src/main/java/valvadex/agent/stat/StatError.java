/*
 * Counts errors into a bounded linked map of ErrorRec keyed by the composite of class-name hash
 * and service hash. Each add method registers the texts, finds or creates the record, and bumps
 * its count. On a record's first hit, when error_snap_enabled is set, it also sends one
 * ErrorSnapPack1 with a stack or profile. The periodic send(now) drains the whole table into a
 * StatErrorPack and clears it. Records start fresh after each send, so snapshots can repeat once
 * per key per interval. The singleton's size limit follows ConfStat.stat_error_max_count through a
 * ConfObserver callback.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ZipPackThread;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.LeakErrorData;
import valvadex.agent.util.StackDumpUtil;
import valvadex.agent.warning.ExceptionWarning;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatErrorPack;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;

public class StatError {
	private static StatError instance;

	public static synchronized StatError getInstance() {
		if (instance == null) {
			instance = new StatError();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 1000;
	/**
	 * The 1000-entry limit only sizes the map; the constructor at once replaces it with the
	 * configured maximum.
	 */
	private final LongKeyLinkedMap<StatErrorPack.ErrorRec> table = new LongKeyLinkedMap<StatErrorPack.ErrorRec>(
			TABLE_MAX_SIZE + 1, 1).setMax(TABLE_MAX_SIZE);

	public StatError() {
		table.setMax(ConfStat.stat_error_max_count);
		// Reapplies the configured maximum each time the configuration is reloaded, without
		// rebuilding the table.
		ConfObserver.add("StatError", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_error_max_count);
			}
		});
	}

	private long nextErrorSnapId() {
		return KeyGen.next();
	}

	/**
	 * Registers the texts and returns the class/message composite without touching the table or
	 * sending anything; any failure returns 0.
	 */
	public long addHashOnly(Throwable thr, String msg) {
		try {
			String className = thr.getClass().getName();
			int classHash = HashUtil.hash(className);
			DataTextAgent.ERROR.add(classHash, className);
			msg = StringUtil.trimEmpty(msg);
			msg = StringUtil.truncate(msg, 200);
			int msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(msgHash, msg);
			return BitUtil.composite(classHash, msgHash);
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Follows the same path as addError(ErrorArg), but the stack comes from the caller and is
	 * dumped even for agent-owned classes; a null or empty stack sends the snapshot without one.
	 */
	public long addJdbcLeak(ErrorArg arg, StackTraceElement[] stack) {
		try {
			arg.build();

			if (conf.exception_enabled) {
				ExceptionWarning.getInstance().addError(arg);
			}

			// The key pairs class with service, so the same exception in two services gives two
			// records, while differing messages share one record and keep a single msg hash.
			long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
			StatErrorPack.ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new StatErrorPack.ErrorRec();
				table.put(key, rec);
				rec.classHash = arg.classNameHash;
				rec.service = arg.serviceHash;
				rec.msg = arg.messageHash;
			}

			// errorSnapId acts as the once-per-record flag: after the first snapshot it is
			// non-zero, so later hits on the same key only count.
			if (rec.errorSnapId == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.errorSnapId = p.errorSnapId = nextErrorSnapId();
					rec.msg = arg.messageHash;
					if (stack != null && stack.length > 0) {
						p.setStack(StackDumpUtil.stack(stack, conf.trace_error_callstack_depth));
					}
					p.append_type = arg.appendType;
					p.append_hash = arg.appendHash;
					DataPackSender.send(p);
				} catch (Throwable t) {
				}
			}
			rec.count++;
			// Unlike the table key, the returned code pairs class with message, so callers can
			// tell two messages of one class apart.
			arg.txErrorCode = BitUtil.composite(arg.classNameHash, arg.messageHash);
			return arg.txErrorCode;
		} catch (Throwable t) {
			return 0;
		}
	}

	public long addError(ErrorArg arg) {
		try {
			boolean isValvadex = arg.build();
			if (conf.exception_enabled) {
				ExceptionWarning.getInstance().addError(arg);
			}

			long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
			StatErrorPack.ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new StatErrorPack.ErrorRec();
				table.put(key, rec);
				rec.classHash = arg.classNameHash;
				rec.service = arg.serviceHash;
				rec.msg = arg.messageHash;
			}

			if (rec.errorSnapId == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.errorSnapId = p.errorSnapId = nextErrorSnapId();
					rec.msg = arg.messageHash;
					if (isValvadex == false) {
						p.setStack(StackDumpUtil.getStack(arg.exception, conf.trace_error_callstack_depth));
					}
					p.append_type = arg.appendType;
					p.append_hash = arg.appendHash;
					DataPackSender.send(p);
				} catch (Throwable t) {
				}
			}
			rec.count++;
			arg.txErrorCode = BitUtil.composite(arg.classNameHash, arg.messageHash);
			return arg.txErrorCode;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * A light path with no warning and no snapshot that relies on the caller having set className;
	 * without it, classNameHash keeps its prior value.
	 */
	public long addErrorSimple(ErrorArg arg) {
		try {
			arg.buildSimple();
			long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
			StatErrorPack.ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new StatErrorPack.ErrorRec();
				table.put(key, rec);
				rec.classHash = arg.classNameHash;
				rec.service = arg.serviceHash;
				rec.msg = arg.messageHash;
			}
			rec.count++;
			arg.txErrorCode = BitUtil.composite(arg.classNameHash, arg.messageHash);
			return arg.txErrorCode;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Handles leak reports that arrive as LeakErrorData rather than ErrorArg, so it builds the
	 * name, message and warning argument itself.
	 */
	public void addError(LeakErrorData leak) {

		try {
			String className = leak.error.getClass().getName();
			// The SQL code is appended whenever it is positive, without the configuration check
			// that ErrorArg.build applies.
			int sqlError = TraceSQL.isql.getErrorCode(leak.error);
			if (sqlError > 0) {
				className = className + "(" + sqlError + ")";
			}
			int msgHashValue;
			int classHashValue = HashUtil.hash(className);
			String msg;
			if (leak.txid != 0) {
				// With a txid, the message carries the txid and time, so each leak usually
				// registers its own message text.
				msg = leak.error.getMessage() + ",txid=" + leak.txid + ",time=" + new Date(leak.time);
			} else {
				msg = leak.error.getMessage();
			}
			msgHashValue = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(classHashValue, className);
			DataTextAgent.ERROR.add(msgHashValue, msg);

			if (conf.exception_enabled) {
				ErrorArg t = new ErrorArg();
				t.exception = leak.error;
				t.className = className;
				t.classNameHash = classHashValue;
				t.serviceHash = leak.service;
				t.message = msg;
				t.messageHash = msgHashValue;
				ExceptionWarning.getInstance().addError(t);
			}

			long key = BitUtil.composite(classHashValue, leak.service);
			StatErrorPack.ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new StatErrorPack.ErrorRec();
				table.put(key, rec);
				rec.classHash = classHashValue;
				rec.service = leak.service;
				rec.msg = msgHashValue;
			}
			if (rec.errorSnapId == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.errorSnapId = p.errorSnapId = nextErrorSnapId();
					rec.msg = msgHashValue;
					if (leak.profile != null) {
						p.setProfile(leak.profile);
					}

					if (leak.canStackTrace) {
						StackTraceElement[] stack = leak.error.getStackTrace();

						// The top two frames are dropped when there are more than two; a 10-frame
						// trace keeps frames 2 to 9, giving 8 frames.
						if (stack.length > 2) {
							StackTraceElement[] newStack = new StackTraceElement[stack.length - 2];
							System.arraycopy(stack, 2, newStack, 0, newStack.length);
							stack = newStack;
						}
						p.setStack(StackDumpUtil.stack(stack, Configure.getInstance().trace_error_callstack_depth));
					}
					DataPackSender.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rec.count++;
		} catch (Throwable t) {

		}
	}

	/**
	 * Records a named error under service 0. The count is raised before the snapshot, and a
	 * snapshot is only sent when a Throwable is given.
	 */
	public void addError(String className, String msg, Throwable err) {
		try {
			int classHash = HashUtil.hash(className);
			int msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(classHash, className);
			DataTextAgent.ERROR.add(msgHash, msg);
			long key = BitUtil.composite(classHash, 0);
			StatErrorPack.ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new StatErrorPack.ErrorRec();
				table.put(key, rec);
				rec.classHash = classHash;
				rec.service = 0;
				rec.msg = msgHash;
			}
			rec.count++;

			if (rec.errorSnapId == 0 && err != null && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.errorSnapId = p.errorSnapId = nextErrorSnapId();
					rec.msg = msgHash;
					StackTraceElement[] stack = err.getStackTrace();
					if (stack.length > 2) {
						StackTraceElement[] newStack = new StackTraceElement[stack.length - 2];
						System.arraycopy(stack, 2, newStack, 0, newStack.length);
						stack = newStack;
					}
					p.setStack(StackDumpUtil.stack(stack, Configure.getInstance().trace_error_callstack_depth));
					DataPackSender.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Throwable t) {

		}
	}

	Configure conf = Configure.getInstance();

	/**
	 * The records are copied out before clear, so errors added later start new records. In
	 * one-minute mode, dataStartTime is now minus 60000 ms, e.g. 120000 gives 60000.
	 */
	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<StatErrorPack.ErrorRec> out = new ArrayList<StatErrorPack.ErrorRec>(table.size() + 10);

			Enumeration<StatErrorPack.ErrorRec> en = table.values();

			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}

			table.clear();

			StatErrorPack p;
			if (ConfStat.stat_1m_enabled) {
				p = new StatErrorPack(PackEnum.STAT_ERROR_1M);
				p.dataStartTime = now - 60000L;
			} else {
				p = new StatErrorPack();
			}
			p.setRecords(out);
			p.time = now;

			// Zipped sending hands the pack to ZipPackThread; otherwise it goes straight to
			// DataPackSender.
			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(p);
			} else {
				DataPackSender.send(p);
			}
		} catch (Exception e) {
			Logger.println("A201", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}

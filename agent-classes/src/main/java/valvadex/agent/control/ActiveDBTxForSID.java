/*
 * Finds the running transaction that is currently executing SQL on a given database session,
 * identified by sid, serial and instance. It returns that transaction's detail map built by
 * ActiveTx.ctxToMap, or null when no context matches. When debug_dbc_sid_enabled is set, both the
 * hit and the miss are logged with the search keys.
 */
package valvadex.agent.control;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.slog.SLog;
import valvadex.lang.value.MapValue;

public class ActiveDBTxForSID {
	static Configure conf = Configure.getInstance();

	public static MapValue getActiveTxList(int dbtype, int sid, int serial, int inst) {
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;
			if (checkDBSid(ctx, dbtype, sid, serial, inst)) {
				if (ConfDBC.debug_dbc_sid_enabled) {
					SLog slog = SLog.n("debug", "found actx").a("dbtype", dbtype).a("sid", sid).a("serial", serial)
							.a("inst", inst);
					Logger.println(slog.yellow());
				}
				// The first matching context ends the scan, so later contexts on the same session
				// are never reported.
				return ActiveTx.ctxToMap(new MapValue(), ctx);
			}
		}

		if (ConfDBC.debug_dbc_sid_enabled) {
			SLog slog = SLog.n("debug", "fail to find actx").a("dbtype", dbtype).a("sid", sid).a("serial", serial)
					.a("inst", inst);
			Logger.println(slog.red());
		}
		return null;
	}

	private static boolean checkDBSid(TraceContext ctx, int dbtype, int sid, int serial, int inst) {
		// Contexts with no current SQL step or no SID never match.
		if (ctx.sql == null)
			return false;
		SID o = ctx.sid;
		if (o == null)
			return false;
		if (o.sid == sid && o.serial == serial && o.inst == inst) {
			// A dbtype of 0 matches any database type; otherwise the context's dbtype must also be
			// equal.
			if (dbtype == 0)
				return true;
			if (o.dbtype != dbtype)
				return false;
			return true;
		}
		return false;
	}
}

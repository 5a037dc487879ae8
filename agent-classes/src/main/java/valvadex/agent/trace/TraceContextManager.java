/*
 * Tracks running trace contexts in two places: a map shared by all threads and keyed by
 * transaction id, and a per-thread slot for the context the current thread is working on. The
 * start variants fill both, and the end variants clear the calling thread's slot and remove the id
 * from the map. register and unregister touch only the map, while attach and detach touch only the
 * slot. A second per-thread flag marks async runs.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>(1007, 0.7f);
	/**
	 * Set and cleared apart from the map, so a context can be in one and not the other.
	 */
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	/**
	 * Refreshes each context's currentElapsed before copying, so callers read one snapshot; if the
	 * walk throws, whatever was copied so far is returned.
	 */
	public static LongKeyLinkedMap<TraceContext> getContextList() {
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					ctx.currentElapsed = ctx.getElapsedTime();
					out.put(ctx.txid, ctx);
				}

			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Linear scan by thread id; returns null on no match or on any Throwable.
	 */
	public static TraceContext findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx == null) {
					continue;
				}
				if (ctx.thread.getId() == threadid) {
					return ctx;
				}
			}

			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static long getCurrentTraceId() {
		TraceContext ctx = local.get();
		return ctx == null ? 0 : ctx.txid;
	}

	public static TraceContext getCurrentAsyncContext() {
		return local.get();
	}

	private static void debug(TraceContext ctx) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(p);
	}

	public static void start(TraceContext o) {
		local.set(o);
		entry.put(o.txid, o);
	}

	/**
	 * Clears the caller's slot whatever txid is given, so calling it from another thread removes
	 * the map entry but leaves the starting thread's slot set.
	 */
	public static void end(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void register(TraceContext ctx) {
		entry.put(ctx.txid, ctx);
	}

	public static void unregister(long txid) {
		entry.remove(txid);
	}

	/**
	 * Unlike start, gives the context an id from KeyGen.next when txid is still 0.
	 */
	public static void startBatch(TraceContext o) {
		if (o.txid == 0)
			o.txid = KeyGen.next();

		local.set(o);
		entry.put(o.txid, o);

	}

	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void startAsync(TraceContext o) {
		local.set(o);
		entry.put(o.txid, o);

	}

	/**
	 * The context stays in the map until endAsync or unregister removes it.
	 */
	public static void endLocalThreading(TraceContext ctx) {
		local.set(null);
	}

	public static void endAsync(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static Step[] getTxProfile(int n) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;

		return ctx.profile.getLastSteps(n);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);

	}

	public static void detach() {
		local.set(null);
	}

	/**
	 * Only null versus non-null matters here.
	 */
	private static ThreadLocal<Object> acyncFlag = new ThreadLocal<Object>();

	public static boolean isAsyncRun() {
		return acyncFlag.get() != null;
	}

	public static void closeAsync() {
		acyncFlag.set(null);
	}

	public static void openAsync() {
		acyncFlag.set("");
	}
}

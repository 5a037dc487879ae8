/*
 * Appends message steps to a trace profile. The name or title is hashed and its text registered in
 * DataTextAgent.MESSAGE, and each step is added rather than pushed, so it never opens a nesting
 * level. A null context records nothing.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class TxMessage {
	/**
	 * Uses the local context; nothing is recorded if there is none.
	 */
	public static void trace(String name, String msg) {
		trace(TraceContextManager.getLocalContext(), name, msg);
	}

	public static void trace(String name, String msg, int value) {
		trace(TraceContextManager.getLocalContext(), name, msg, value);
	}

	public static void trace(TraceContext ctx, String name, String msg) {
		if (ctx != null) {
			MessageStep p = new MessageStep();
			p.start_time = ctx.getElapsedTime();
			p.hash = HashUtil.hash(name);
			DataTextAgent.MESSAGE.add(p.hash, name);
			p.desc = msg;
			ctx.profile.add(p);
		}
	}

	public static void trace(TraceContext ctx, String name, String msg, int value) {
		if (ctx != null) {
			MessageStep p = new MessageStep();
			p.start_time = ctx.getElapsedTime();
			p.hash = HashUtil.hash(name);
			DataTextAgent.MESSAGE.add(p.hash, name);
			p.desc = msg;
			p.value = value;
			ctx.profile.add(p);
		}
	}

	/**
	 * The title text is stored in the step itself; its hash is computed only to register the text.
	 */
	public static void traceX(TraceContext ctx, String title, String desc) {
		if (ctx != null) {
			MessageStepX p = new MessageStepX();
			p.start_time = ctx.getElapsedTime();
			p.title = title;
			int hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(hash, title);

			p.desc = desc;
			ctx.profile.add(p);
		}
	}

	/**
	 * ctr and attr are stored on the step as given.
	 */
	public static void traceX(TraceContext ctx, String title, String desc, int ctr, MapValue attr) {
		if (ctx != null) {
			MessageStepX p = new MessageStepX();
			p.start_time = ctx.getElapsedTime();
			p.title = title;
			int hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(hash, title);

			p.desc = desc;
			p.ctr = ctr;
			p.attr = attr;
			ctx.profile.add(p);
		}
	}
}

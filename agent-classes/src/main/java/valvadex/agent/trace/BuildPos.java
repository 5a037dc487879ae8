/*
 * Attaches a captured call-stack position to SQL, HTTP-client and method steps whose text contains
 * any configured word; the number of captures per kind is capped by trace_position_count. For each
 * kind, two sets bounded by setMax(1000) remember step keys that already matched or already
 * missed. While a key stays in a set, it skips the word scan, and a matched key gets a fresh stack
 * each time. A ConfObserver registered in the static block clears a kind's sets and counter when
 * that kind's word-list hash changes. buildPosStack records each frame in DataTextAgent.STACK and
 * stores only the frames' hash codes on the step.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.util.IntLinkedSet;

public class BuildPos {
	/**
	 * Stacks captured per kind; these counts only rise and are reset to 0 by the observer.
	 */
	public static int httpc_stack_count;
	public static int sql_stack_count;
	public static int method_stack_count;
	private static IntLinkedSet sqlPos = new IntLinkedSet().setMax(1000), httpcPos = new IntLinkedSet().setMax(1000),
			methodPos = new IntLinkedSet().setMax(1000),

			sqlPosFail = new IntLinkedSet().setMax(1000), httpcPosFail = new IntLinkedSet().setMax(1000),
			methodPosFail = new IntLinkedSet().setMax(1000);

	/**
	 * Word-list hashes last seen, which the observer compares with ConfTrace to detect a change.
	 */
	private static int position_sql_hash = 0, position_httpc_hash = 0, position_method_hash = 0;
	static {
		// Seeded before the observer is registered, so later runs reset only the kinds whose list
		// changed since then.
		position_httpc_hash = ConfTrace._trace_position_httpc_hash;
		position_sql_hash = ConfTrace._trace_position_sql_hash;
		position_method_hash = ConfTrace._trace_position_method_hash;
		ConfObserver.add("BuildPos", new Runnable() {
			public void run() {
				// When a word list's config hash changes, the match and miss caches and the counter
				// for that kind are reset.
				if (ConfTrace._trace_position_httpc_hash != position_httpc_hash) {
					position_httpc_hash = ConfTrace._trace_position_httpc_hash;
					httpcPos.clear();
					httpcPosFail.clear();
					httpc_stack_count = 0;
				}
				if (ConfTrace._trace_position_sql_hash != position_sql_hash) {
					position_sql_hash = ConfTrace._trace_position_sql_hash;
					sqlPos.clear();
					sqlPosFail.clear();
					sql_stack_count = 0;
				}
				if (ConfTrace._trace_position_method_hash != position_method_hash) {
					position_method_hash = ConfTrace._trace_position_method_hash;
					methodPos.clear();
					methodPosFail.clear();
					method_stack_count = 0;
				}
			}
		});
	}

	public static void profileSqlPos(SqlStepX step, String sql) {
		// The test is count > limit, so with trace_position_count 10, stacks are captured at
		// counts 0 through 10, which is 11 times. The miss set is checked first, so a key that
		// failed once is not rescanned until the observer clears it.
		if (sql == null || sql_stack_count > ConfTrace.trace_position_count)
			return;
		if (sqlPosFail.contains(step.hash))
			return;
		// Keyed by step.hash; the HTTP-client variant keys by step.url instead.
		if (sqlPos.contains(step.hash)) {
			sql_stack_count++;
			step.stack = buildPosStack();
			return;
		}
		String[] words = ConfTrace.trace_position_sql;
		for (int x = 0; x < words.length; x++) {
			// Case-sensitive substring match: the word ORDERS also matches "select * from
			// ORDERS_HIST".
			if (sql.indexOf(words[x]) >= 0) {
				sql_stack_count++;
				step.stack = buildPosStack();
				sqlPos.put(step.hash);
				return;
			}
		}
		// No word matched, so the key is remembered as a miss.
		sqlPosFail.put(step.hash);
	}

	public static void profileHttpcPos(HttpcStepX step, String httpc) {
		if (httpc == null || httpc_stack_count > ConfTrace.trace_position_count)
			return;
		if (httpcPosFail.contains(step.url))
			return;
		if (httpcPos.contains(step.url)) {
			httpc_stack_count++;
			step.stack = buildPosStack();
			return;
		}
		// Words are matched against the httpc argument, while the caches are keyed by step.url.
		String[] words = ConfTrace.trace_position_httpc;
		for (int x = 0; x < words.length; x++) {
			if (httpc.indexOf(words[x]) >= 0) {
				httpc_stack_count++;
				step.stack = buildPosStack();
				httpcPos.put(step.url);
				return;
			}
		}
		httpcPosFail.put(step.url);
	}

	/**
	 * Same flow as the SQL variant, keyed by step.hash and matched against methodName.
	 */
	public static void profileMethodPos(MethodStepX step, String methodName) {
		if (methodName == null || method_stack_count > ConfTrace.trace_position_count)
			return;
		if (methodPosFail.contains(step.hash))
			return;
		if (methodPos.contains(step.hash)) {
			method_stack_count++;
			step.stack = buildPosStack();
			return;
		}
		String[] words = ConfTrace.trace_position_method;
		for (int x = 0; x < words.length; x++) {
			if (methodName.indexOf(words[x]) >= 0) {
				method_stack_count++;
				step.stack = buildPosStack();
				methodPos.put(step.hash);
				return;
			}
		}
		methodPosFail.put(step.hash);
	}

	private static int[] buildPosStack() {
		// Thread.getStackTrace typically puts getStackTrace, buildPosStack and the profile method
		// at indexes 0 to 2, so copying starts at the profile method's caller.
		final int skip = 3;
		StackTraceElement[] se = Thread.currentThread().getStackTrace();
		// For example, 40 frames with trace_position_depth 5 give 5 entries, taken from indexes 3
		// to 7; 6 frames with depth 5 give 3.
		int max = Math.min(se.length - skip, ConfTrace.trace_position_depth);
		int[] stack = new int[max];
		for (int i = 0, j = skip; i < max; i++, j++) {
			// Each frame is paired with its hash in DataTextAgent.STACK, and the step holds only
			// the ints.
			stack[i] = se[j].hashCode();
			DataTextAgent.STACK.add(stack[i], se[j]);
		}
		return stack;
	}
}

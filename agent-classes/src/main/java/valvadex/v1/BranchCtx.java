/*
 * Branch handle that also carries the parent context needed by Branch.end.
 */
package valvadex.v1;

import valvadex.agent.trace.TraceContext;

public class BranchCtx extends TraceCtx {
	public TraceContext pctx;
}

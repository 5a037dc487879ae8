/*
 * Holds a trace context and its SQL step together as one handle.
 */
package valvadex.v1;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class SqlCtx {
	public TraceContext ctx;
	public SqlStepX step;
}

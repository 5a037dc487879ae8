/*
 * Shared names for JDBC instrumentation: TraceSQL's internal name and the names of injected
 * fields.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.trace.sql.TraceSQL;

public class JdbcAsm {
	public static final String TRACE_SQL  = TraceSQL.class.getName().replace('.', '/');
	public static final String PSTMT_PARAM_FIELD = "_wsqlparam_";
	public static final String RESULTSTAT_FIELD = "__resultstat__";
}

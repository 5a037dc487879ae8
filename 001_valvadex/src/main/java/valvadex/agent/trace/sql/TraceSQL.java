package valvadex.agent.trace.sql;

/** Entry points of the JDBC tracing. */
public class TraceSQL {
	/** The driver-specific helper; SqlTraceFactory.create(loader) supplies it once JDBC tracing starts. */
	public static ISqlTrace isql;
}

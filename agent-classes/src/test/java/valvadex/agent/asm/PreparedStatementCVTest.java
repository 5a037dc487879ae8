/*
 * H2 is loaded through H2Loader, so each org.h2 class passes through the shared AgentTransformer
 * while the two JDBC ASMs are registered. A prepared query and a failing query then run inside a
 * TraceContext that the test starts by hand. The test checks the SqlStepX and ResultSetStep
 * entries left in ctx.profile. Hook flags are set at the start of the test, and clear() afterwards
 * empties the ASM list and switches SQL parameter tracing off.
 */
package valvadex.agent.asm;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/** H2's own JdbcPreparedStatement and JdbcResultSet, woven by the JDBC ASMs, trace into a TraceContext. */
public class PreparedStatementCVTest {
	/**
	 * This is a singleton, so the ASMs added here affect every transform in the JVM until clear()
	 * runs.
	 */
	private final AgentTransformer at = AgentTransformer.getInstance();

	/** Loads org.h2.* itself, passing every class through the AgentTransformer. */
	static class H2Loader extends ClassLoader {
		H2Loader() {
			super(PreparedStatementCVTest.class.getClassLoader());
		}

		/**
		 * Names outside org.h2 go to the parent as usual. H2 classes are read from the parent's
		 * resources and defined here, so the transformer sees them before they are defined.
		 */
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("org.h2."))
				return super.loadClass(name, resolve);
			// findLoadedClass returns the class already defined by this loader, since defining the
			// same name twice in one loader fails.
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				String internal = name.replace('.', '/');
				try {
					byte[] b = FileUtil.readAll(getParent().getResourceAsStream(internal + ".class"));
					// When transform returns null the class is defined from the original bytes
					// unchanged.
					byte[] t = AgentTransformer.getInstance().transform(this, internal, null, null, b);
					c = defineClass(name, t == null ? b : t, 0, t == null ? b.length : t.length);
				} catch (java.io.IOException e) {
					// A read failure is reported as ClassNotFoundException with the IOException as
					// its cause.
					throw new ClassNotFoundException(name, e);
				}
			}
			return c;
		}
	}

	@After
	public void clear() {
		// The list is emptied so the JDBC ASMs do not rewrite classes loaded by later tests.
		at.asms.clear();
		ConfTrace.trace_sql_param_enabled = false;
	}

	@Test
	public void wovenH2StatementRecordsSqlParamsAndFetch() throws Exception {
		// The chained assignment sets all three hook flags to true.
		ConfHook.hook_dbsql_enabled = ConfHook.hook_jdbc_pstmt_default_enabled = ConfHook.sqlparam_field_enabled = true;
		ConfHook.hook_jdbc_rs_default_enabled = true;
		TraceSQL.isql = SqlTraceFactory.java8;
		at.asms.add(new JDBCPreparedStatementASM());
		at.asms.add(new JDBCResultSetASM());
		H2Loader loader = new H2Loader();
		// The driver comes from H2Loader, so the connection and statement classes it creates are
		// the rewritten ones.
		Driver driver = (Driver) loader.loadClass("org.h2.Driver").newInstance();
		Connection conn = driver.connect("jdbc:h2:mem:pscv", new Properties());
		// These statements run before any TraceContext exists, so none of their steps can land in
		// ctx.profile.
		conn.createStatement().execute("create table t(id int, name varchar(20));insert into t values(1, 'kim')");
		// the class was rewritten: the parameter field is there
		assertNotNull(loader.loadClass("org.h2.jdbc.JdbcPreparedStatement").getField("_wsqlparam_"));

		// set after the configuration has loaded, which resets it
		ConfTrace.trace_sql_param_enabled = true;
		// The context is started directly with a new txid; the woven statements record into it
		// until end is called in the finally block.
		TraceContext ctx = new TraceContext();
		ctx.txid = KeyGen.next();
		TraceContextManager.start(ctx);
		try {
			PreparedStatement ps = conn.prepareStatement("select name from t where id = ? and name = ?");
			// These two bound values appear later as "1,'kim'" in the step's p2.
			ps.setInt(1, 1);
			ps.setString(2, "kim");
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			// One matching row followed by the end of results gives a fetch count of 1.
			assertFalse(rs.next());
			rs.close();
			try {
				// The second parameter is never bound, so executeQuery throws SQLException; the
				// step for this query must still be recorded.
				conn.prepareStatement("select * from t where id = ?").executeQuery();
				fail("unbound parameter");
			} catch (java.sql.SQLException e) {
			}
		} finally {
			TraceContextManager.end(ctx.txid);
			conn.close();
		}
		List<SqlStepX> sql = new ArrayList<SqlStepX>();
		ResultSetStep fetch = null;
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof SqlStepX)
				sql.add((SqlStepX) s);
			else if (s instanceof ResultSetStep)
				fetch = (ResultSetStep) s;
		}
		// Exactly two SqlStepX are expected: the successful select and the failed one.
		assertEquals(2, sql.size());
		SqlStepX select = sql.get(0);
		assertEquals(HashUtil.hash("select name from t where id = ? and name = ?"), select.hash);
		// A clone is passed, so the array that encrypt receives is not select.p2 itself; the
		// result must read 1,'kim'.
		assertEquals("1,'kim'", new String(ParamSecurity.encrypt(select.p2.clone(), new BYTE())));
		// The fetch step is tied to its query through sqlhash.
		assertEquals(select.hash, fetch.sqlhash);
		assertEquals(1, fetch.fetch);
		// the failed execute still ends its step, with the error, and frees the running SQL
		assertEquals(HashUtil.hash("select * from t where id = ?"), sql.get(1).hash);
		assertTrue(sql.get(1).error != 0);
		assertNull(ctx.sql);
	}
}

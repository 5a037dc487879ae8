/*
 * Tests the JDBC wrappers from SqlTraceFactory.java8 against an in-memory H2 database. Statements
 * and result sets are checked for the trace steps they record: the literal-stripped SQL hash,
 * encoded parameters, errors, fetch counts and PII masking. setUp starts a fresh trace context and
 * wraps a connection. tearDown ends that context, closes the connection, and turns parameter
 * tracing and SQL masking back off.
 */
package valvadex.agent.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/** The JDBC wrappers over an in-memory H2 database inside a trace context. */
public class SqlTraceTest {
	TraceContext ctx;
	Connection conn;

	@Before
	public void setUp() throws Exception {
		// The factory must be chosen before wrapConnection below uses it.
		TraceSQL.isql = SqlTraceFactory.java8;
		ConfTrace.trace_sql_param_enabled = true;
		ctx = new TraceContext();
		ctx.txid = KeyGen.next();
		TraceContextManager.start(ctx);
		// A named mem database lives while a connection to it is open, so every statement in a
		// test sees the same tables.
		conn = (Connection) TraceSQL.isql.wrapConnection(DriverManager.getConnection("jdbc:h2:mem:sqltrace"), 0, 0);
	}

	@After
	public void tearDown() throws Exception {
		TraceContextManager.end(ctx.txid);
		conn.close();
		ConfTrace.trace_sql_param_enabled = false;
		ConfPIIMask.pii_mask_sql_items = "";
		PiiMask.updateSql();
	}

	/**
	 * Turns stored parameter bytes back into text with ParamSecurity.encrypt. A clone is passed so
	 * the step's own array is not handed over.
	 */
	static String plain(byte[] p) {
		return p == null ? null : new String(ParamSecurity.encrypt(p.clone(), new BYTE()));
	}

	/**
	 * Keeps profile order, so index 0 is the first matching step recorded.
	 */
	List<Step> steps(Class<?> type) {
		List<Step> l = new ArrayList<Step>();
		for (Step s : ctx.profile.getSteps())
			if (type.isInstance(s))
				l.add(s);
		return l;
	}

	@Test
	public void statementAndPreparedStatementMakeSqlSteps() throws Exception {
		Statement st = conn.createStatement();
		assertTrue(st instanceof WrStatement);
		st.execute("create table t(id int, name varchar(20))");
		assertEquals(1, st.executeUpdate("insert into t values(1, 'kim')"));

		PreparedStatement ps = conn.prepareStatement("select name from t where id = ? and name = ?");
		ps.setInt(1, 1);
		ps.setString(2, "kim");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs instanceof WrResultSet);
		assertTrue(rs.next());
		assertFalse(rs.next());
		rs.close();

		List<Step> sql = steps(SqlStepX.class);
		// Three SQL steps: create table, insert and select.
		assertEquals(3, sql.size());
		assertEquals(3, ctx.sql_count);
		SqlStepX insert = (SqlStepX) sql.get(1);
		// The literals 1 and 'kim' are replaced by ? before hashing.
		assertEquals(HashUtil.hash("insert into t values(?, ?)"), insert.hash);
		// dbc is the URL hash that JdbcUrls gives for a fresh connection to the same database URL.
		assertEquals(JdbcUrls.getURLHash(null, DriverManager.getConnection("jdbc:h2:mem:sqltrace")), insert.dbc);
		// Literals taken from a plain Statement go in p1, and p2 stays null.
		assertEquals("1,'kim'", plain(insert.p1));
		assertNull(insert.p2);
		byte crc = 0;
		for (byte b : "1,'kim'".getBytes())
			crc ^= b;
		// pcrc is the XOR of every byte of the plain parameter text.
		assertEquals(crc, insert.pcrc);

		SqlStepX select = (SqlStepX) sql.get(2);
		assertEquals(HashUtil.hash("select name from t where id = ? and name = ?"), select.hash);
		assertNull(select.p1);
		// setInt is not recorded by the wrapper, setString is
		assertEquals("?,'kim'", plain(select.p2));
		// Once execution completes, no SQL is left marked as running on the context.
		assertNull(ctx.sql);

		ResultSetStep fetch = (ResultSetStep) steps(ResultSetStep.class).get(0);
		assertEquals(select.hash, fetch.sqlhash);
		// One row was read; the second next() returned false and is not counted.
		assertEquals(1, fetch.fetch);
		assertEquals(1, ctx.rs_count);
	}

	@Test
	public void failedStatementKeepsItsErrorAndClearsRunningSql() throws Exception {
		Statement st = conn.createStatement();
		try {
			st.executeQuery("select * from missing_table where id = 7");
			fail();
		} catch (SQLException e) {
		}
		SqlStepX step = (SqlStepX) steps(SqlStepX.class).get(0);
		// The literal 7 is stripped from the hash even though the query failed.
		assertEquals(HashUtil.hash("select * from missing_table where id = ?"), step.hash);
		assertTrue(step.error != 0);
		assertEquals("the error is one step", 1, steps(MessageStepX.class).size());
		assertNull(ctx.sql);
		assertNull(ctx.sqlText);
		// a context that ended is not traced into
		ctx.closed = true;
		TraceContextManager.end(ctx.txid);
		TraceContextManager.start(TraceContext.sampling());
		conn.createStatement().execute("select 1");
		// steps() still reads the ended ctx, so its count of 1 shows "select 1" was not added to
		// it.
		assertEquals(1, steps(SqlStepX.class).size());
		TraceContextManager.end(0);
	}

	@Test
	public void escapeLiteral() {
		// Traced: 'it''s' stays one literal; -10 keeps its sign in the SQL and yields 10; :1 and
		// the quoted name "x 2" stay; 3.5 yields a parameter; comment text is left as is.
		ParsedSql p = TraceSQL.escapeLiteral("select * from t1 where a='it''s' and b=-10 and c = :1 and \"x 2\"=3.5 /* 4 */ -- 'x'\n");
		assertEquals("'it''s',10,3.5", p.param);
		assertEquals(HashUtil.hash("select * from t1 where a=? and b=-? and c = :1 and \"x 2\"=? /* 4 */ -- 'x'\n"), p.sqlHash);
		// An unclosed quote is captured up to the end of the text.
		p = TraceSQL.escapeLiteral("select a from t where b = 'open");
		assertEquals("'open", p.param);
		assertNull(TraceSQL.escapeLiteral("select a from t").param);
		assertEquals(0, TraceSQL.escapeLiteral(null).sqlHash);
		assertNull(TraceSQL.toParamBytes(null, new BYTE()));
	}

	@Test
	public void piiMaskReplacesParameters() throws Exception {
		// The pattern is read from a property named after the item listed in pii_mask_sql_items,
		// here card.
		Configure.getInstance().property.setProperty("pii_mask_sql_card_pattern", "'\\d{4}-\\d{4}'");
		ConfPIIMask.pii_mask_sql_items = "card";
		PiiMask.updateSql();
		conn.createStatement().execute("create table c(no varchar(9))");
		PreparedStatement ps = conn.prepareStatement("insert into c values(?)");
		ps.setString(1, "1234-5678");
		ps.executeUpdate();
		ps.clearParameters();
		ps.setObject(1, 42);
		ps.executeUpdate();
		List<Step> sql = steps(SqlStepX.class);
		// Index 1 is the first insert, since index 0 is the create table; '1234-5678' matches the
		// card pattern.
		assertEquals(ConfPIIMask.pii_mask_sql_replace, plain(((SqlStepX) sql.get(1)).p2));
		// the outcome is kept per SQL hash
		assertEquals(ConfPIIMask.pii_mask_sql_replace, plain(((SqlStepX) sql.get(2)).p2));
		// until the patterns change
		Configure.getInstance().property.setProperty("pii_mask_sql_no_pattern", "42");
		ConfPIIMask.pii_mask_sql_items = "no";
		PiiMask.updateSql();
		ps.setString(1, "1234-5678");
		ps.executeUpdate();
		// Only the no item is active now, so the card number passes in clear.
		assertEquals("'1234-5678'", plain(((SqlStepX) steps(SqlStepX.class).get(3)).p2));
		// a value that passed does not let a later one of the same statement through
		ps.setObject(1, 42);
		ps.executeUpdate();
		// 42 now matches the no pattern and is masked, even though the same statement's previous
		// value passed.
		assertEquals(ConfPIIMask.pii_mask_sql_replace, plain(((SqlStepX) steps(SqlStepX.class).get(4)).p2));
	}
}

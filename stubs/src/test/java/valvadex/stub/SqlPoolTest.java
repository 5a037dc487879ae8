package valvadex.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import valvadex.agent.counter.task.pools.HikariConnPool;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/**
 * Under -javaagent (Java 9+: the SQL trace comes from the inner sql jar): HikariCP and H2 are rewritten as they load,
 * the pool's getConnection registers the pool for the collector.
 */
public class SqlPoolTest {
	@Test
	public void aPreparedStatementThroughHikariIsOneStepAndItsConnectionIsActive() throws Exception {
		HikariConfig c = new HikariConfig();
		c.setJdbcUrl("jdbc:h2:mem:pooltest");
		c.setPoolName("test-hikari");
		c.setMaximumPoolSize(2);
		HikariDataSource ds = new HikariDataSource(c);
		TraceCtx ctx = Trace.start("/sql");
		Connection con = ds.getConnection();
		PreparedStatement ps = con.prepareStatement("select ? || ?");
		ps.setString(1, "a");
		ps.setString(2, "b");
		ps.executeQuery().close();
		ps.close();
		IntIntMap active = new IntIntMap();
		new HikariConnPool().process(active, new IntIntMap());
		con.close();
		Step[] steps = ctx.ctx.profile.getSteps();
		Trace.end(ctx, null);
		ds.close();

		SqlStepX found = null;
		int n = 0, fetches = 0;
		for (Step s : steps) {
			if (s instanceof SqlStepX && ((SqlStepX) s).hash == HashUtil.hash("select ? || ?")) {
				found = (SqlStepX) s;
				n++;
			}
			if (s instanceof ResultSetStep)
				fetches++;
		}
		assertEquals("one step for the statement", 1, n);
		assertEquals("one fetch for its result set (wrapper over the hooked H2 result set)", 1, fetches);
		assertNotNull("its parameters", found.p2);
		assertEquals("the held connection is active", 1, active.get(HashUtil.hash("test-hikari")));
	}
}

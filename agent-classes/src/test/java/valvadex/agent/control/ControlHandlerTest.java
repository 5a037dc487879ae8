/*
 * ControlHandler's private handle is called by reflection with ParamPack commands chosen by
 * numeric id, and every answer must come back with response set. Command 15 manages sockets, 302
 * pages and resets method statistics, 10 and 37 report a tools error, and 25 lists running
 * transactions. MethodStat and the TraceContextManager registry are static and shared with other
 * tests. For that reason the active-list test unregisters its contexts in a finally block.
 */
package valvadex.agent.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import valvadex.agent.trace.MethodStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class ControlHandlerTest {

	/**
	 * The answer is written into the same pack, so the pack is returned for the checks.
	 */
	private static ParamPack handle(ParamPack p) throws Exception {
		Method m = ControlHandler.class.getDeclaredMethod("handle", ParamPack.class);
		m.setAccessible(true);
		m.invoke(new ControlHandler(), p);
		assertTrue(p.response);
		return p;
	}

	private static ParamPack cmd(int id) {
		ParamPack p = new ParamPack();
		p.id = id;
		return p;
	}

	/**
	 * This reads the list stored under key list in the map stored under key map.
	 */
	private static ListValue col(ParamPack p, String map, String list) {
		return (ListValue) ((MapValue) p.get(map)).get(list);
	}

	@Test
	public void socketStackOrders() throws Exception {
		// The first two calls set both sockets and then unset the first; the call whose reply is
		// checked clears the second.
		handle(cmd(15).put("cmd", "set").put("sockets", new ListValue().add("10.1.1.1:80").add("10.1.1.2:443")));
		handle(cmd(15).put("cmd", "unset").put("sockets", new ListValue().add("10.1.1.1:80")));
		ParamPack p = handle(cmd(15).put("cmd", "clear").put("sockets", new ListValue().add("10.1.1.2:443")));
		// the unset socket without a stack is gone; clearing the stack keeps the order of the other
		assertEquals(1, col(p, "order", "socket").size());
		assertEquals("10.1.1.2:443", col(p, "order", "socket").getString(0));
		assertEquals("1", col(p, "order", "order").getString(0));
	}

	@Test
	public void methodStatisticsPagesAndReset() throws Exception {
		int a = MethodStat.add(HashUtil.hash("t.StatA"), "t.StatA");
		int b = MethodStat.add(HashUtil.hash("t.StatB"), "t.StatB");
		// Adding a name that is already known returns its existing index.
		assertEquals(a, MethodStat.add(HashUtil.hash("t.StatA"), "t.StatA"));
		// t.StatA runs twice, once with an error, and t.StatB runs once.
		MethodStat.end(MethodStat.start(a), null);
		MethodStat.end(MethodStat.start(a), new RuntimeException());
		MethodStat.end(MethodStat.start(b), null);

		// With max 1, one row is returned, and next points at b as the next match of the filter.
		ParamPack p = handle(cmd(302).put("index", a).put("max", 1).put("filter", "t.Stat"));
		assertEquals("t.StatA", col(p, "result", "name").getString(0));
		assertEquals("2", col(p, "result", "count").getString(0));
		assertEquals("1", col(p, "result", "error").getString(0));
		assertEquals(b, ((MapValue) p.get("result")).getInt("next"));

		// After a reset requested at index a, t.StatB also shows a count of 0.
		handle(cmd(302).put("index", a).put("reset", new BooleanValue(true)));
		p = handle(cmd(302).put("index", a).put("filter", "t.StatB"));
		assertEquals("t.StatB", col(p, "result", "name").getString(0));
		assertEquals("0", col(p, "result", "count").getString(0));
		// next is -1 when no later entry matches the filter.
		assertEquals(-1, ((MapValue) p.get("result")).getInt("next"));
	}

	@Test
	public void toolsWithoutInnerJarAnswerError() throws Exception {
		// Commands 10 and 37 both answer with an error text containing "tools", and 10 gives no
		// heaphisto.
		ParamPack p = handle(cmd(10).put("filter", "java.lang"));
		assertNull(p.get("heaphisto"));
		assertTrue(p.getText("error").contains("tools"));
		assertTrue(handle(cmd(37)).getText("error").contains("tools"));
	}

	@Test
	public void activeListKeepsOnlyLongRunningWithStatus() throws Exception {
		TraceContext old = new TraceContext(), young = new TraceContext();
		old.txid = 9001;
		young.txid = 9002;
		old.thread = young.thread = Thread.currentThread();
		// Moving startTime back 5000 ms makes old pass the 3000 ms mintime while young does not.
		old.startTime -= 5000;
		old.sql = new SqlStepX();
		old.sql.hash = 77;
		old.sql.start_time = 1000;
		TraceContextManager.register(old);
		TraceContextManager.register(young);
		try {
			ParamPack p = handle(cmd(25).put("mintime", 3000));
			assertEquals(1, col(p, "active", "txid").size());
			assertEquals("9001", col(p, "active", "txid").getString(0));
			assertEquals("1", col(p, "active", "act_status").getString(0)); // ActDef.STAT_SQL
			assertEquals("77", col(p, "active", "act_sql").getString(0));
			// Elapsed time is checked loosely as at least 4000, not an exact 5000.
			assertTrue(Integer.parseInt(col(p, "active", "act_elapsed").getString(0)) >= 4000);
		} finally {
			TraceContextManager.unregister(9001);
			TraceContextManager.unregister(9002);
		}
	}
}

package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;

/**
 * Counts the running transactions into active_tx_slice (under 3 s, under 8 s, 8 s and more) and
 * active_tx_count, and refills MeterActiveX, which the next pass of the service, SQL and HTTP-call
 * tasks reads.
 */
public class ServiceActiveTransaction implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		// The meter is cleared on each pass so it holds only the transactions running now.
		meter.reinit();
		AppCtxStatCollector appctx = AppCtxStatCollector.getInstance();
		// The indexes are 0, 1 and 2, as returned by slot().
		short[] slice = new short[3];
		try {
			Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				// Contexts with addActiveTxCounterEnabled off are left out of every count,
				// including the meter and user activity.
				if (ctx == null || ctx.addActiveTxCounterEnabled == false)
					continue;
				int elapsed = ctx.getElapsedTime();
				int idx = slot(elapsed);
				slice[idx]++;
				if (conf.actx_meter_enabled) {
					meter.addTx(ctx.mcaller_pcode, ctx.mcaller_okind, ctx.mcaller_oid, idx);
					SqlStepX sql = ctx.sql;
					// For example, elapsed 5000 and sql.start_time 3000 give 2000 ms for the
					// running SQL.
					if (sql != null)
						meter.addSql(sql.dbc, elapsed - sql.start_time);
					if (ctx.active_httpc_hash != 0)
						meter.addHttpc(ctx.httpc_host_hash, elapsed - ctx.httpc_stime);
				}
				appctx.activeTx(ctx.appctx, idx);
				MeterUsers.addActive(ctx.wclientId);
			}
		} catch (Throwable t) {
			// the context table changed under the walk; what was counted so far is kept
		}
		// The slices are summed as an int, so the short counters add without wrapping.
		int sum = slice[0] + slice[1] + slice[2];
		p.active_tx_slice = slice;
		p.active_tx_count = sum;
		OpenMxEng.app_tx_active_count = sum;
		Alert.checkTooManyActiveTx(sum);
	}

	private static int slot(int elapsed) {
		// TIME_3 and TIME_8 are multiplied by 1000 to compare with elapsed in ms. With 3 and 8,
		// 2999 gives 0, 3000 gives 1 and 8000 gives 2.
		if (elapsed < ActDef.TIME_3 * 1000)
			return 0;
		return elapsed < ActDef.TIME_8 * 1000 ? 1 : 2;
	}
}

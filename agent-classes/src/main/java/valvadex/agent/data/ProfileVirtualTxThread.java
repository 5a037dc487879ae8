/*
 * Turns child transactions split off from a traced request into profile packs on one background
 * daemon thread. `add` runs on the traced thread: it snapshots the parent context's counters and
 * any pending error, then queues the child with its steps. `run` takes each queued child and
 * registers its service name text. It builds a `TxRecord` linked to the parent txid and, when a
 * start offset is known, rebases step times and totals the step metrics. It then meters the record
 * and hands the serialized pack to `ZipProfileThread`. The queue's capacity follows
 * `trace_txsplit_queue_size` through a configuration observer.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.RequestQueue;

public class ProfileVirtualTxThread extends Thread {
	private static ProfileVirtualTxThread instance;

	/**
	 * Lazily creates and starts the single worker; `synchronized` so concurrent first calls cannot
	 * start two threads.
	 */
	public static final synchronized ProfileVirtualTxThread getInstance() {
		if (instance == null) {
			instance = new ProfileVirtualTxThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * One queued child; the public counters hold the parent's totals at split time, while the
	 * child's own totals are recomputed from `steps` in `run`.
	 */
	static class ChildTx {
		long etime;
		int childStart;
		long parent_txid;
		long child_txid;
		Step[] steps;
		String service;

		public int childElapsed;
		public int sql_count;
		public int sql_time;
		public int dbc_time;
		public int rs_count;
		public int rs_time;
		public int httpc_count;
		public int httpc_time;
		public int method_count;
		public int method_time;

		public long error;
		public String error_class;
		public String error_message;

	}

	RequestQueue<ChildTx> queue = new RequestQueue<>(ConfTrace.trace_txsplit_queue_size);

	private ProfileVirtualTxThread() {

		// Lets a runtime change to `trace_txsplit_queue_size` resize the existing queue without
		// recreating the thread.
		ConfObserver.add("ProfileVirtualTxThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
			}
		});

	}

	/**
	 * `childStart` is the child's start offset within the parent's timeline; a negative value
	 * makes `run` skip rebasing, metric totals and all `Parent*` fields.
	 */
	public void add(long curTime, String childName, long childtxid, int childStart, int childElapsed,
			TraceContext traceContext, Step[] steps) {
		ChildTx x = new ChildTx();
		x.etime = curTime;
		x.childStart = childStart;

		x.parent_txid = traceContext.txid;
		x.child_txid = childtxid;
		x.steps = steps;
		x.service = childName;

		x.childElapsed = childElapsed;

		x.sql_count = traceContext.sql_count;
		x.sql_time = traceContext.sql_time;

		x.rs_count = traceContext.rs_count;
		x.rs_time = (int) traceContext.rs_time;
		
		x.dbc_time = traceContext.dbc_time;

		x.httpc_count = traceContext.httpc_count;
		x.httpc_time = traceContext.httpc_time;

		x.method_count = traceContext.method_count;
		x.method_time = traceContext.method_time;

		// The pending error moves to the child and is cleared on the context, so it is not
		// reported again for the parent.
		if (traceContext.error != null) {
			x.error = traceContext.error.txErrorCode;
			x.error_class = traceContext.error.className;
			x.error_message = traceContext.error.message;
			traceContext.error = null;
		}
		queue.put(x);

	}

	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	public void run() {
		while (true) {
			// A failure while handling one entry abandons that child and the loop goes on to the
			// next.
			try {
				ChildTx childTx = queue.get();

				ProfilePack p = new ProfilePack();
				p.pcode = secuMaster.PCODE;
				p.oid = secuMaster.OID;
				p.time = childTx.etime;

				// Only the hash goes in the record; `add` registers the text and returns true the
				// first time a hash is seen.
				int serviceHash = HashUtil.hash(childTx.service);
				
				boolean isNew=DataTextAgent.SERVICE.add(serviceHash, childTx.service);
				
				TxRecord tx = new TxRecord();
				tx.txid = childTx.child_txid;
				// `mcaller` ties the child record to its parent transaction id.
				tx.mcaller = childTx.parent_txid;
				tx.endTime = childTx.etime;

				tx.cipher = ParamSecurity.keyHash;
				tx.service = serviceHash;
				tx.elapsed = childTx.childElapsed;
				
				if(isNew && ConfTrace.trace_newname_safe_enabled){
					tx.txName=childTx.service;
				}
				
				tx.error = childTx.error;
				tx.error_class = childTx.error_class;
				tx.error_message = childTx.error_message;
				// A nonzero error code raises the record's error level to 20.
				if (tx.error != 0) {
					tx.errorLevel = 20;
				}

				tx.fields = new MapValue();

				tx.fields.put("ParentTxid", childTx.parent_txid);
				tx.fields.put("TxType", "Virtual");

				// 해당 tx의 모든 steps 중에 가장 첫번째 step의 주소를 구해낸다
				tx.fields.put("FirstStepIdx", childTx.steps[0].index);

				// Rebasing example: a child starting 300 ms into the parent has a step at 450
				// shifted to 150.
				if (childTx.childStart >= 0) {
					int sql_count = 0, sql_time = 0;
					int httpc_count = 0, httpc_time = 0;
					int rs_count = 0, rs_time = 0;
					int dbc_time = 0;
					int method_count=0, method_time=0;
					for (int i = 0; i < childTx.steps.length; i++) {
						Step sp = childTx.steps[i];
						// The `Step` objects are changed in place, so the bytes built from them
						// later carry child-relative times.
						sp.start_time -= childTx.childStart;

						switch (sp.getStepType()) {
						case MethodStepX.TYPE: // method
							method_count++;
							method_time += sp.getElapsed();
							break;
						case SqlStepX.TYPE: // sql
							sql_count++;
							sql_time += sp.getElapsed();
							break;
						case HttpcStepX.TYPE: // http call
							httpc_count++;
							httpc_time += sp.getElapsed();
							break;
						case ResultSetStep.TYPE: // result set
							// Fetch count adds the rows fetched by each result-set step, not the
							// number of such steps.
							rs_count += ((ResultSetStep) sp).fetch;
							rs_time += sp.getElapsed();
							break;
						// Connection steps add time only; there is no connection count.
						case DBCStep.TYPE: // db connection
							dbc_time += sp.getElapsed();
							break;
						}

					}
					tx.sqlCount = sql_count;
					tx.sqlTime = sql_time;

					tx.sqlFetchCount = rs_count;
					tx.sqlFetchTime = rs_time;
					
					tx.dbcTime = dbc_time;

					tx.httpcCount = httpc_count;
					tx.httpcTime = httpc_time;
					
					tx.methodCount=method_count;
					tx.methodTime=method_time;

					
					// Example: a child starting at 300 ms and lasting 200 ms gives 500.
					tx.fields.put("ParentElapsed", childTx.childStart + childTx.childElapsed);

					// Parent(Elapsed)와 ChildEtime을 기록함, 비율을 계산할수있게.
					tx.fields.put("ParentElapsed", childTx.childStart + childTx.childElapsed);
					// Each parent total is added only when nonzero, so zero totals produce no
					// field.
					if (childTx.sql_count > 0) {
						tx.fields.put("ParentSqlCount", childTx.sql_count);
						tx.fields.put("ParentSqlTime", childTx.sql_time);
					}
					if (childTx.httpc_count > 0) {
						tx.fields.put("ParentHttpCallCount",childTx.httpc_count);
						tx.fields.put("ParentHttpCallTime", childTx.httpc_time);
					}
					if (childTx.rs_count > 0) {
						tx.fields.put("ParentFetchCount", childTx.rs_count);
						tx.fields.put("ParentFetchTime", childTx.rs_time);
					}
					if (childTx.dbc_time > 0) {
						tx.fields.put("ParentDbcTime", childTx.dbc_time);
					}

				}
				// The record is metered before it is attached to the pack and sent.
				MeterService.getInstance().addVirtualTx(tx);

				p.transaction = tx;

				// Serialized after the rebasing loop, so the rebased start times are what gets
				// sent.
				p.steps = Step.toBytes(childTx.steps);

				ZipProfileThread.getInstance().add(p);
			} catch (Throwable t) {

			}

		}

	}
}

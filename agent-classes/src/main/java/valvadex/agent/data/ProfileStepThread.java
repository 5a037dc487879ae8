/*
 * Daemon that turns queued step chunks into ProfileStepSplitPacks stamped with this agent's PCODE
 * and OID and hands them to ZipProfileThread. add enqueues a StepSplit; run blocks on the queue,
 * serializes the steps to bytes and forwards each pack.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfileStepSplitPack;
import valvadex.lang.step.Step;
import valvadex.util.RequestQueue;

public class ProfileStepThread extends Thread {
	
	private static ProfileStepThread instance;

	/**
	 * One chunk of a transaction's steps, identified by txid and chunk index inx.
	 */
	static class StepSplit {
		long time;
		long txid;
		int inx;
		Step[] steps;
		
		public StepSplit(long time, long txid, int inx,Step[] steps) {
			this.time = time;
			this.txid=txid;
			this.inx=inx;
			this.steps = steps;
		}
	}

	public static final synchronized ProfileStepThread getInstance() {
		if (instance == null) {
			instance = new ProfileStepThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<StepSplit> queue = new RequestQueue<StepSplit>(ConfTrace.trace_txsplit_queue_size);
	private long drop;

	private ProfileStepThread() {
		ConfObserver.add("ProfileStepThread",new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
			}
		});
	}

	public void add(long time, long txid, int inx, Step[] steps) {
		queue.put(new StepSplit(time,txid,inx,steps));
	}

	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	public void run() {
		for (;;) {
			try {
				// Blocks with no timeout until a chunk arrives.
				StepSplit split = queue.get();
				
				ProfileStepSplitPack p = new ProfileStepSplitPack();
				p.pcode=secuMaster.PCODE;
				p.oid=secuMaster.OID;
				p.time=split.time;
				p.txid = split.txid;
				p.inx=split.inx;
				// Steps are serialized here on this thread, not on the caller's thread that queued
				// them.
				p.steps = Step.toBytes(split.steps);
				ZipProfileThread.getInstance().add(p);

			} catch (Throwable e) {
			}
		}
	}
}

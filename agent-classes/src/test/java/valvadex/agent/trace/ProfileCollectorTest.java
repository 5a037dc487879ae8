/*
 * Adds 2*STEP_MAX+1 steps to one context's profile, with trace_zip_min_size set very high. It then
 * reads ZipPack frames from a LocalCollector and unpacks their records until two
 * ProfileStepSplitPacks are found. Each split is expected to carry the txid, its chunk number and
 * a full chunk of steps in order, and the profile is expected to keep only the last step.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.net.LocalCollector;
import valvadex.io.DataInputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ProfileStepSplitPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.net.NetFlag;

public class ProfileCollectorTest {
	@Test
	public void fullChunksAreSentAheadInOrder() throws Exception {
		LocalCollector collector = new LocalCollector();
		System.setProperty("trace_zip_min_size", "100000000");
		collector.startAgent();
		int max = ProfileCollector.STEP_MAX;
		TraceContext ctx = new TraceContext();
		ctx.txid = 77;
		// One step past two full chunks: the first 2*max steps fill two splits and one step
		// remains in the profile.
		for (int i = 0; i <= 2 * max; i++)
			ctx.profile.add(new MessageStep());

		List<ProfileStepSplitPack> got = new ArrayList<ProfileStepSplitPack>();
		while (got.size() < 2) {
			Pack p = collector.read(NetFlag.NORMAL);
			if (p instanceof ZipPack) {
				DataInputX in = new DataInputX(((ZipPack) p).records);
				for (int i = 0; i < ((ZipPack) p).recordCount; i++) {
					Pack r = in.readPack();
					if (r instanceof ProfileStepSplitPack)
						got.add((ProfileStepSplitPack) r);
				}
			}
		}
		for (int i = 0; i < 2; i++) {
			assertEquals(77, got.get(i).txid);
			assertEquals(i, got.get(i).inx);
			Step[] s = Step.toObjects(got.get(i).steps);
			assertEquals(max, s.length);
			// The last step of chunk i has index i*max+max-1, for example max-1 for chunk 0 and
			// 2*max-1 for chunk 1.
			assertEquals(i * max + max - 1, s[max - 1].index);
		}
		assertEquals(2, ctx.profile.getSplitCount());
		assertEquals(1, ctx.profile.getSteps().length);
		assertEquals(2 * max, ctx.profile.getSteps()[0].index);
		// getLastSteps(3) is expected to reach back into steps already sent, so its first entry is
		// index 2*max-2.
		assertEquals(2 * max - 2, ctx.profile.getLastSteps(3)[0].index);
	}
}

/*
 * Checks that a new OshiMain, read one second after construction, reports CPU total and memory
 * figures within 0 to 100.
 */
package valvadex.xtra.oshi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OshiMainTest {
	@Test
	public void cpuAndMemArePercents() throws Exception {
		OshiMain oshi = new OshiMain();
		Thread.sleep(1000);
		float cpu = oshi.getCpu().total, mem = oshi.mem();
		assertTrue("cpu " + cpu, cpu >= 0 && cpu <= 100);
		// Unlike the CPU total, a memory value of zero fails here.
		assertTrue("mem " + mem, mem > 0 && mem <= 100);
	}
}

/*
 * SysJMX.getProcessPID must be positive. Where /proc/self exists, it must equal the name that link
 * resolves to, which is the current process id.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;

import org.junit.Test;

public class SysJMXTest {
	@Test
	public void pidIsTheProcessId() throws Exception {
		int pid = SysJMX.getProcessPID();
		assertTrue(pid > 0);
		File self = new File("/proc/self");
		// assumeTrue skips the rest, rather than failing, where /proc is absent.
		assumeTrue(self.exists());
		assertEquals(self.getCanonicalFile().getName(), Integer.toString(pid));
	}
}

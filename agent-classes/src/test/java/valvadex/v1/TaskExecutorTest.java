package valvadex.v1;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;

/** A v1 task runs on the executor's pool, whose threads never hold the JVM open after main returns. */
public class TaskExecutorTest {
	@Test(timeout = 20000)
	public void tasksRunOnDaemonThreads() throws Exception {
		// offer never blocks the task thread even if it runs more than once; take waits for the
		// first run, within the 20 s timeout.
		final BlockingQueue<Boolean> daemon = new ArrayBlockingQueue<Boolean>(10);
		TaskExecutor.regist("daemon-test", 2000, new ITask() {
			public void process(TaskResult r) {
				daemon.offer(Thread.currentThread().isDaemon());
			}
		});
		assertTrue(daemon.take());
	}
}

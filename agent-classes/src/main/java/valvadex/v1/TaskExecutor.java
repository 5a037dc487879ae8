/*
 * Registers periodic ITask callbacks with the shared TaskExecutorThread; the three-argument form
 * passes exactTime as false.
 */
package valvadex.v1;

import valvadex.v1.work.TaskExecutorThread;

public class TaskExecutor {
	public static void regist(String cls, long interval, ITask task) {
		TaskExecutorThread.getInstance().regist(cls, interval, false, task);
	}
	public static void regist(String cls, long interval, boolean exactTime, ITask task) {
		TaskExecutorThread.getInstance().regist(cls, interval, exactTime, task);
	}
}

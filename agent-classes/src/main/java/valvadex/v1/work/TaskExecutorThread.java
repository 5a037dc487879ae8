/*
 * Runs registered periodic tasks. One lazily started daemon thread wakes every second, or after
 * five more seconds when no task is registered, and hands each due, idle TaskWrap to a fixed
 * daemon pool. regist stores tasks by name, so a repeated name replaces the earlier entry. The
 * running flag set by TaskWrap keeps a task from overlapping itself.
 */
package valvadex.v1.work;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;
import valvadex.v1.ITask;
import valvadex.v1.ValvadexConf;

public class TaskExecutorThread extends Thread{
	
	private static TaskExecutorThread instance;
	public final static synchronized TaskExecutorThread getInstance(){
		if(instance==null){
			instance = new TaskExecutorThread();
			instance.setName("TaskExecutorThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	
	public boolean debug_api_task=false;
	TaskExecutorThread(){
		debug_api_task =  Configure.getInstance().getBoolean("debug_api_task",false);
		// Keeps debug_api_task in step with configuration changes. Each dispatch copies the value
		// into the task.
		ValvadexConf.onModified(TaskExecutorThread.class.getName(), new Runnable() {
			public void run() {
				debug_api_task =  Configure.getInstance().getBoolean("debug_api_task",false);

			}
		});
	}
	
	public void run(){
		while(true){
			ThreadUtil.sleep(1000);
			
			try {
				if(taskMap.size()==0) {
					ThreadUtil.sleep(5000);
					continue; 
				}
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	
	protected StringKeyLinkedMap<TaskWrap> taskMap = new StringKeyLinkedMap<TaskWrap>().setMax(100);

	public void regist(String name, long interval, boolean exactTime, ITask handler) {
		if (handler == null) {
			Logger.println("API-TASK", "fail to regist the task,it is null");
			return;
		}
		TaskWrap task = new TaskWrap();
		task.category = name;
		// Intervals under 2000 ms are raised to 2000.
		task._interval_ = interval>2000?interval:2000;
		task.exactTime = exactTime;
		task.handler = handler;
		taskMap.put(name, task);
	}

	
	private Executor threadPool;

	// The pool's threads are daemons too, so the tasks never hold the JVM open either.
	private static final ThreadFactory daemon = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}
	};
	
	/**
	 * Takes effect only before the first process call creates the default two-thread pool; later
	 * calls leave the pool unchanged.
	 */
	public void resetThreadPool(int size){
		if( threadPool==null)
		threadPool = Executors.newFixedThreadPool(size, daemon);
	}
	
	private void process() {
		if( threadPool==null)
			threadPool = Executors.newFixedThreadPool(2, daemon);
		StringEnumer en = taskMap.keys();
		while (en.hasMoreElements()) {
			String taskId = en.nextString();
			TaskWrap task = taskMap.get(taskId);
			if (task == null)
				continue;
			if (task.running)
				continue;
			long now = System.currentTimeMillis();
			// The first pass only fixes the schedule and does not run the task. With exactTime,
			// interval 5000 and now 12345, start is 10000 and the first run is due at 15000.
			if (task._start_time_ == 0L) {
				if (task.exactTime) {
					task._start_time_ = (now / task._interval_) * task._interval_;
				} else {
					task._start_time_ = (now / 1000) * 1000;
				}
				task._next_time_ = task._start_time_ + task._interval_;
				continue;
			}

			if (now >= task._next_time_) {
				long delta = (now - task._start_time_);
				// Missed slots are skipped, not replayed. Start 10000, interval 5000 and now 27100
				// give delta 17100 and 17100/5000 = 3, so next becomes 10000 + 4*5000 = 30000 and
				// the task runs once.
				task._next_time_ = task._start_time_ + ((1 + (delta / task._interval_)) * task._interval_);
				task.debug_enabled = debug_api_task;
				threadPool.execute(task);
			}
		}
	}
}

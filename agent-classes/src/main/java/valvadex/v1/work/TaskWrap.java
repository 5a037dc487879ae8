/*
 * Wraps an ITask for the scheduler. Each run marks the task busy and lets the handler fill a
 * TaskResult. It sends the pack one way only when the pack holds data, tagged with agent identity
 * and host details.
 */
package valvadex.v1.work;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.StopWatch;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.v1.ITask;
import valvadex.v1.TaskResult;

public class TaskWrap implements Runnable {

	public long _start_time_;
	public long _next_time_;
	public long _interval_;
	public boolean exactTime;

	public boolean running;
	public String category;
	public ITask handler;
	public int error;
	public boolean debug_enabled;
	public void run() {
		try {
			synchronized (this) {
				running = true;
			}

			StopWatch sw=new StopWatch();
			
			TaskResult m = new TaskResult();
			handler.process(m);
			
			
			if(debug_enabled==true){
				Logger.println("API-TASK","name="+category+" executed size="+m.pack.size()+" "+sw.getTime()+"ms");
			}
			
			if (m.pack.size() > 0) {
				setTagAgentInfo(m.pack);
				DataPackSender.sendOneWay(m.pack, m.fastflush);
			}

		} catch (Throwable t) {
			// Only the first five failures are logged. The counter is never reset, so later
			// failures pass silently.
			if (error < 5) {
				error++;

				String msg = "<" + error + "> " + ThreadUtil.getStackTrace(t);
				log(msg);
			}

		} finally {
			// Cleared in finally so that a failing handler does not leave the scheduler skipping
			// this task forever.
			synchronized (this) {
				running = false;
			}
		}
	}

	protected void log(String msg) {
		Logger.println("API-TASK", msg);
	}

	private void setTagAgentInfo(TagCountPack p) {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		// The pack is stamped with _next_time_, which the scheduler advanced before handing this
		// task to the pool.
		p.time = _next_time_;
		p.category = category;

		p.putTag("oname", secu.ONAME);

		if (StringUtil.isNotEmpty(conf.ONODE_NAME))
			p.putTag("onodeName", conf.ONODE_NAME);
		if (StringUtil.isNotEmpty(conf.OKIND_NAME))
			p.putTag("okindName", conf.OKIND_NAME);

		String ip = IPUtil.toString(SecurityMaster.getInstance().IP);
		p.putTag("ip", ip);
		p.putTag("hostname", SysJMX.getHostName());
		p.putTag("pid", SysJMX.getProcessPID());
	}

	public long delayedTime() {
		long now = System.currentTimeMillis();
		// Returns how many milliseconds now is past the due time, or 0 when the task is not yet
		// due.
		if (now > _next_time_)
			return now - _next_time_;
		return 0;
	}
}

package valvadex.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** Runs a command line (split on white space) and waits for it; its output is dropped. */
public class RunExec {
	private final String cmd;
	private String[] env;

	public RunExec(String cmd) {
		this.cmd = cmd;
	}

	/** "KEY=VALUE" entries added to the inherited environment. */
	public void setEnv(String[] env) {
		this.env = env;
	}

	public void exec() {
		// Any failure, such as an empty command, is swallowed.
		try {
			ArrayList<String> args = new ArrayList<String>();
			// No quoting: "a 'b c'" gives three arguments.
			StringTokenizer st = new StringTokenizer(cmd);
			while (st.hasMoreTokens())
				args.add(st.nextToken());
			// stderr is merged so one read drains both; unread output can fill the pipe and block
			// the child.
			ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
			for (int i = 0; env != null && i < env.length; i++) {
				int x = env[i].indexOf('=');
				// x > 0 skips entries with no '=' or with an empty name.
				if (x > 0)
					pb.environment().put(env[i].substring(0, x).trim(), env[i].substring(x + 1).trim());
			}
			Process p = pb.start();
			InputStream in = p.getInputStream();
			byte[] buff = new byte[1024];
			// Reads until end of stream.
			while (in.read(buff) >= 0)
				;
			in.close();
			p.waitFor();
		} catch (Throwable e) {
		}
	}
}

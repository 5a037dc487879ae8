package valvadex.logsink.std;

import valvadex.logsink.LineLog;

/**
 * Accepts one LineLog for queuing; ProxyStream hands each captured line here.
 */
public interface IStdSender {
	
	void add( LineLog lineLog ) ;
	
}

package valvadex.agent.proxy;

import java.io.PrintWriter;
import java.util.List;

/**
 * Produces heap histograms and thread dumps, either as returned lines shaped by options or written
 * to a PrintWriter.
 */
public interface IToolsMain {
    List<String> heaphisto(int timeoutSec, int liveInfo, String searchHint);

    List<String> threadDump(int threadState, int lockBlocker);

    void heaphisto(PrintWriter out);
    void threadDump(PrintWriter out);
}

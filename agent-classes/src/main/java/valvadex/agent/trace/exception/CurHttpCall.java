/*
 * Mutable holder for one HTTP call's URL, hashes, port and status.
 */
package valvadex.agent.trace.exception;

public class CurHttpCall {
    public String url;
    public int urlhash;
    public int hosthash;
    public int port;
    public int status;
    public String status_reason;
}

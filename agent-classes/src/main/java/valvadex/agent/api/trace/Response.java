/*
 * Response view offering header and status reads plus cookie, redirect, message and HTML actions
 * that each return a boolean.
 */
package valvadex.agent.api.trace;

public interface Response {
    public String getHeader(String name);
    public int getStatus();
	public boolean setNewClientCookie(long now);
	public boolean sendRedirect(String location);
	public boolean sendMessage(String type);
	public boolean sendHtml(String html);
}

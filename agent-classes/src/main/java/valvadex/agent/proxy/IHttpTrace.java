package valvadex.agent.proxy;

/**
 * Turns a container's request and response objects into an HttpCtx.
 */
public interface IHttpTrace {
    HttpCtx wrap(Object req, Object res);
}

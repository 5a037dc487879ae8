package valvadex.lang.pack;

/**
 * Holds TCP connection counts, one field per socket state.
 */
public class NETSTAT {
    public int est;    /* ESTABLISHED */
    public int fin_w;  /* FIN_WAIT */
    public int tim_w;  /* TIME_WAIT */
    public int clo_w;  /* CLOSE_WAIT */
}

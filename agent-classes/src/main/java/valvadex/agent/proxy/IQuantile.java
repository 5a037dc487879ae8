package valvadex.agent.proxy;

/**
 * Answers single and batched quantile queries and serializes itself to bytes.
 */
public interface IQuantile {

    double getQuantile(double d);
    double[] getQuantiles(double... ds);
    byte[] getBytes();
}

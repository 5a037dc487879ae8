package example;

/** A host class for the tests run under -javaagent: the agent's own classes (valvadex.*) are never rewritten. */
public class Host {
	public static int work(int i) {
		return i + 1;
	}
}

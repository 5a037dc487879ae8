package valvadex.agent;

/** What the transformer knows of a class before rewriting it: class-file version, super class and interfaces. */
public class ClassDesc {
	public int version;
	public String superName;
	public String[] interfaces;
}

package valvadex.agent;

/** What the transformer knows of a class before rewriting it: class-file version, super class and interfaces. */
public class ClassDesc {
	public int version;
	public String superName;
	public String[] interfaces;
	/** The loaded class when this is a redefinition, else null. */
	public Class<?> redefined;

	/**
	 * A redefinition may add no field: a hook may use the public field name only when the class is
	 * new or its loaded form has the field (declared or inherited) already.
	 */
	public boolean mayUseField(String name) {
		if (redefined == null)
			return true;
		try {
			// getField finds public fields only, declared or inherited. Any throwable,
			// NoSuchFieldException included, counts as absent.
			redefined.getField(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}

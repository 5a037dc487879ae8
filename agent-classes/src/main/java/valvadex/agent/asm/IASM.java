package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One hook of the transformer chain: it names the classes to redefine at boot and wraps the
 * visitor of a class it targets.
 */
public abstract class IASM {
	public static final int API = Opcodes.ASM9;

	/** The ASM API level the visitors use, e.g. "ASM9". */
	public static String getAsm() {
		// ASM9 is 9 << 16, so the shift yields 9.
		return "ASM" + (API >>> 16);
	}

	/**
	 * Adds the internal names of the classes this hook may transform.
	 */
	public abstract void reserved(ReservedSet classSet);

	/** className is internal (a/b/C); returns cv itself when the class is not a target. */
	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}

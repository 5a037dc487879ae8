/*
 * Checks each visited class against ClassSuperFinder.superName, printing the jar field and the
 * class's internal name when any interface or the superclass contains it. Visits pass on to the
 * class writer built in the constructor.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class SuperFinderCV extends ClassVisitor implements Opcodes {
	public static boolean classOnly;
	public static ClassDesc classDesc = new ClassDesc();

	public static String c(String name) {
		return name.replace('/', '.');
	}

	public SuperFinderCV() {
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public String jar;
	public String f_inf;

	public void visit(final int version, final int access, String name, final String signature, final String superName,
			final String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// Returning on the first matching interface keeps a class from printing twice when its
		// superclass matches as well.
		for (String nn : interfaces) {
			if (nn.contains(ClassSuperFinder.superName)) {
				System.out.println(jar + " [" + name + "] ");
				return;
			}
		}
		if (superName.contains(ClassSuperFinder.superName)) {
			System.out.println(jar + " [" + name + "] ");
		}
	}

}

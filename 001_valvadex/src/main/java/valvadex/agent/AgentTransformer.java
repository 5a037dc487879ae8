package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.weaving.WeaveUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.BytesClassLoader;

/**
 * Passes every loaded class through the chain of registered IASMs. The last registered IASM wraps
 * the others, so it sees the class events first.
 */
public class AgentTransformer implements ClassFileTransformer {
	/** The loader of the class being transformed; ValvaDexClassWriter reads class files through it. */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
	/** The internal name of the class being transformed, for log lines. */
	public static ThreadLocal<String> hookingClass = new ThreadLocal<String>();

	private static AgentTransformer instance = new AgentTransformer();

	public static AgentTransformer getInstance() {
		return instance;
	}

	public List<IASM> asms = new ArrayList<IASM>();

	/** Frames are computed for class files above Java 6, only max stack and locals below. */
	public static ClassWriter getClassWriter(ClassDesc classDesc) {
		return WeaveUtil.getClassWriter(classDesc.version);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
			byte[] classfileBuffer) {
		// The agent's own classes and those of its inner-jar loaders are never rewritten.
		if (className == null || className.startsWith("valvadex/") || loader instanceof BytesClassLoader)
			return null;
		try {
			hookingCtx.set(loader);
			hookingClass.set(className);
			ClassReader cr = new ClassReader(classfileBuffer);
			ClassDesc classDesc = new ClassDesc();
			// minor << 16 | major, as ClassNode.version
			classDesc.version = cr.readUnsignedShort(4) << 16 | cr.readUnsignedShort(6);
			classDesc.superName = cr.getSuperName();
			classDesc.interfaces = cr.getInterfaces();

			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			for (int i = 0; i < asms.size(); i++)
				cv = asms.get(i).transform(cv, className, classDesc);
			if (cv == cw)
				return null;
			// LocalVariablesSorter, which most method visitors extend, needs expanded frames.
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("BCI", 10, "transform fail: " + className, t);
			return null;
		} finally {
			hookingCtx.set(null);
			hookingClass.set(null);
		}
	}
}

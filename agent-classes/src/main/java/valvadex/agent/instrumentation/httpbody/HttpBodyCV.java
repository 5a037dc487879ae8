package valvadex.agent.instrumentation.httpbody;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfTrace;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** A body-capture class visitor: the methods of a request or response class whose returned stream or reader is wrapped. */
public abstract class HttpBodyCV extends ClassVisitor implements Opcodes {
	private final String className;

	protected HttpBodyCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	/** @return the adapter for this concrete method, or null to leave it alone */
	protected abstract MethodVisitor adapt(int access, String name, String desc, MethodVisitor mv);

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract and native methods have no code to rewrite, and static ones have no receiver in
		// slot 0 to pass to the capture call; a null visitor means the method is dropped
		// downstream.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
			return mv;
		MethodVisitor adapter = adapt(access, name, desc, mv);
		if (adapter == null)
			return mv;
		// Logging happens only once an adapter is chosen, so it names exactly the methods that get
		// rewritten.
		if (ConfTrace.debug_http_body_enabled)
			Logger.println("HttpBody", "wrap " + className + "." + name);
		return adapter;
	}
}

package valvadex.agent.instrumentation.httpbody.javax.visitor;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetBodyJavaxAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** Wraps the values returned by getOutputStream() and getWriter() of a Javax HttpServletResponse class for body capture. */
public class HttpBodyJavaxResponseCV extends ClassVisitor implements Opcodes {
	private final String className;

	public HttpBodyJavaxResponseCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
			return mv;
		if (name.equals("getOutputStream") && desc.equals("()Ljavax/servlet/ServletOutputStream;")) {
			if (ConfTrace.debug_http_body_enabled)
				Logger.println("HttpBody", "wrap " + className + "." + name);
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapOutputStream");
		}
		if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
			if (ConfTrace.debug_http_body_enabled)
				Logger.println("HttpBody", "wrap " + className + "." + name);
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapWriter");
		}
		return mv;
	}
}

/*
 * Picks getOutputStream and getWriter of a javax servlet response class by name and exact
 * descriptor. Each gets the shared return-value adapter, set to the HttpBodyCapture method for
 * that kind of value. Any other method gets null and stays unchanged.
 */
package valvadex.agent.instrumentation.httpbody.javax.visitor;

import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetBodyJavaxAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/** Wraps the values returned by getOutputStream() and getWriter() of a Javax HttpServletResponse class for body capture. */
public class HttpBodyJavaxResponseCV extends HttpBodyCV {
	public HttpBodyJavaxResponseCV(ClassVisitor cv, String className) {
		super(cv, className);
	}

	protected MethodVisitor adapt(int access, String name, String desc, MethodVisitor mv) {
		if (name.equals("getOutputStream") && desc.equals("()Ljavax/servlet/ServletOutputStream;"))
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapOutputStream");
		if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;"))
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapWriter");
		return null;
	}
}

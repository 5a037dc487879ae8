/*
 * Picks getInputStream and getReader of a javax servlet request class by name and exact
 * descriptor. Each gets the shared return-value adapter, set to the HttpBodyCapture method for
 * that kind of value. Any other method gets null and stays unchanged.
 */
package valvadex.agent.instrumentation.httpbody.javax.visitor;

import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.instrumentation.httpbody.javax.adapter.GetBodyJavaxAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/** Wraps the values returned by getInputStream() and getReader() of a Javax HttpServletRequest class for body capture. */
public class HttpBodyJavaxRequestCV extends HttpBodyCV {
	public HttpBodyJavaxRequestCV(ClassVisitor cv, String className) {
		super(cv, className);
	}

	protected MethodVisitor adapt(int access, String name, String desc, MethodVisitor mv) {
		if (name.equals("getInputStream") && desc.equals("()Ljavax/servlet/ServletInputStream;"))
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapInputStream");
		if (name.equals("getReader") && desc.equals("()Ljava/io/BufferedReader;"))
			return new GetBodyJavaxAdapter(access, desc, mv, "wrapReader");
		return null;
	}
}

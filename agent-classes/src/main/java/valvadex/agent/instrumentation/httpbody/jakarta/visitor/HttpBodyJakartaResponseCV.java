/*
 * Picks the methods of a Jakarta servlet response class that get a return-value adapter for body
 * capture: getOutputStream and getWriter, each matched by name and exact descriptor. A null result
 * leaves a method untouched, and the base class has already skipped abstract, native and static
 * methods.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.visitor;

import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetOutputStreamJakartaAdapter;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetWriterJakartaAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/** Wraps the values returned by getOutputStream() and getWriter() of a Jakarta HttpServletResponse class for body capture. */
public class HttpBodyJakartaResponseCV extends HttpBodyCV {
	public HttpBodyJakartaResponseCV(ClassVisitor cv, String className) {
		super(cv, className);
	}

	protected MethodVisitor adapt(int access, String name, String desc, MethodVisitor mv) {
		if (name.equals("getOutputStream") && desc.equals("()Ljakarta/servlet/ServletOutputStream;"))
			return new GetOutputStreamJakartaAdapter(access, desc, mv);
		if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;"))
			return new GetWriterJakartaAdapter(access, desc, mv);
		return null;
	}
}

/*
 * Picks the methods of a Jakarta servlet request class that get a return-value adapter for body
 * capture: getInputStream and getReader, each matched by name and exact descriptor. A null result
 * leaves a method untouched, and the base class has already skipped abstract, native and static
 * methods.
 */
package valvadex.agent.instrumentation.httpbody.jakarta.visitor;

import valvadex.agent.instrumentation.httpbody.HttpBodyCV;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetInputStreamJakartaAdapter;
import valvadex.agent.instrumentation.httpbody.jakarta.adapter.GetReaderJakartaAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/** Wraps the values returned by getInputStream() and getReader() of a Jakarta HttpServletRequest class for body capture. */
public class HttpBodyJakartaRequestCV extends HttpBodyCV {
	public HttpBodyJakartaRequestCV(ClassVisitor cv, String className) {
		super(cv, className);
	}

	protected MethodVisitor adapt(int access, String name, String desc, MethodVisitor mv) {
		if (name.equals("getInputStream") && desc.equals("()Ljakarta/servlet/ServletInputStream;"))
			return new GetInputStreamJakartaAdapter(access, desc, mv);
		if (name.equals("getReader") && desc.equals("()Ljava/io/BufferedReader;"))
			return new GetReaderJakartaAdapter(access, desc, mv);
		return null;
	}
}

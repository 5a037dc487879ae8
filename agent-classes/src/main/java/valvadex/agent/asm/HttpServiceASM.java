package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Web transactions at the servlet API, javax and jakarta names alike: HttpServlet.service(req, res)
 * calls TraceMain.startHttpService, and doFilter(req, res, chain) of a class declaring Filter calls
 * startHttpFilter. The first of them on a thread starts the transaction; the others find it active.
 */
public class HttpServiceASM extends IASM implements Opcodes {
	/**
	 * Both package roots use the same class and descriptor names, so one loop covers javax and
	 * jakarta.
	 */
	private static final String[] PKG = { "javax/servlet/", "jakarta/servlet/" };

	public void reserved(ReservedSet classSet) {
		// With the flag off nothing is reserved, and transform also returns cv untouched.
		if (!ConfHook.hook_http_default_enabled)
			return;
		for (String p : PKG) {
			classSet.addClass(Collections.singleton(p + "http/HttpServlet"));
			classSet.addInterface(p + "Filter");
		}
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_http_default_enabled)
			return cv;
		for (String p : PKG) {
			// This is the shared start of both descriptors. For example, javax gives
			// "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;" followed by ")V"
			// for service.
			String req = "(L" + p + "ServletRequest;L" + p + "ServletResponse;";
			// HttpServlet is matched by exact name before the Filter check, so it is always hooked
			// on service, never on doFilter.
			if (className.equals(p + "http/HttpServlet")) {
				Logger.println("BCI", "http-service " + className);
				return new HttpServiceCV(cv, "service", req + ")V", "startHttpService");
			}
			if (implementsFilter(classDesc.interfaces, p + "Filter")) {
				Logger.println("BCI", "http-filter " + className);
				return new HttpServiceCV(cv, "doFilter", req + "L" + p + "FilterChain;)V", "startHttpFilter");
			}
		}
		return cv;
	}

	/** A plain loop: a library call here could need the very class being loaded. */
	private static boolean implementsFilter(String[] interfaces, String filter) {
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			if (interfaces[i].equals(filter))
				return true;
		}
		return false;
	}

	static class HttpServiceCV extends ClassVisitor {
		private final String method, desc, start;

		HttpServiceCV(ClassVisitor cv, String method, String desc, String start) {
			super(IASM.API, cv);
			this.method = method;
			this.desc = desc;
			this.start = start;
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// HttpServiceMV reads req and res from slots 1 and 2, which holds only for a
			// non-static method with exactly this descriptor.
			if (mv == null || (access & (ACC_ABSTRACT | ACC_STATIC)) != 0 || !method.equals(name) || !this.desc.equals(desc))
				return mv;
			return new HttpServiceMV(access, desc, mv, TraceMain.class.getName().replace('.', '/'), start);
		}
	}
}

package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.trace.TraceHttpValve;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Web transactions at Tomcat's engine valve, which sees every request before any servlet or filter:
 * StandardEngineValve.invoke(Request, Response) calls TraceHttpValve.startJavaxValve (Tomcat 9) or
 * startJakartaValve (Tomcat 10+), told apart by the ServletException the method declares. On while the
 * weaving set names tomcat9 or tomcat10 (spring-boot weavings add them).
 */
public class ValveASM extends IASM implements Opcodes {
	private static final String VALVE = "org/apache/catalina/core/StandardEngineValve";
	private static final String DESC = "(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V";

	static boolean enabled() {
		// A null weaving set counts as off, in both reserved and transform.
		return ConfWeaving.weaving_reserved != null
				&& (ConfWeaving.weaving_reserved.contains("tomcat9") || ConfWeaving.weaving_reserved.contains("tomcat10"));
	}

	public void reserved(ReservedSet classSet) {
		if (enabled())
			classSet.addClass(Collections.singleton(VALVE));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!VALVE.equals(className) || !enabled())
			return cv;
		Logger.println("BCI", "http-valve " + className);
		return new ClassVisitor(IASM.API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only invoke(Request, Response)V of the engine valve is wrapped; other methods
				// keep their visitor.
				if (mv == null || !"invoke".equals(name) || !DESC.equals(desc))
					return mv;
				String start = "startJavaxValve";
				// Any declared exception under jakarta/ selects the Jakarta start. A method with
				// no throws clause has a null array and keeps the javax start.
				for (int i = 0; exceptions != null && i < exceptions.length; i++) {
					if (exceptions[i].startsWith("jakarta/"))
						start = "startJakartaValve";
				}
				return new HttpServiceMV(access, desc, mv, TraceHttpValve.class.getName().replace('.', '/'), start);
			}
		};
	}
}

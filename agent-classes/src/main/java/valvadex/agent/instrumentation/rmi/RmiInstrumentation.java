package valvadex.agent.instrumentation.rmi;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.rmi.visitor.UnicastRefClassVisitor;
import valvadex.agent.instrumentation.rmi.visitor.UnicastServerRefClassVisitor;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * RMI (instrumentation_rmi_enabled): a client call is a step of the calling transaction, a served
 * call a transaction of its own, joined by the payload each call carries. Both ends must run the
 * agent with the key on, since the payload is part of every call's stream.
 */
public class RmiInstrumentation extends IASM {
	private static final String CLIENT = "sun/rmi/server/UnicastRef";
	private static final String SERVER = "sun/rmi/server/UnicastServerRef";

	public void reserved(ReservedSet classSet) {
		// The key is checked in both reserved and transform, so with it off neither JDK class is
		// reserved or rewritten.
		if (!ConfInstrumentation.instrumentation_rmi_enabled)
			return;
		HashSet<String> set = new HashSet<String>();
		set.add(CLIENT);
		set.add(SERVER);
		classSet.addClass(set);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfInstrumentation.instrumentation_rmi_enabled)
			return cv;
		// Matched by exact internal name only; any other class, subclasses included, is returned
		// unchanged.
		if (CLIENT.equals(className))
			return new UnicastRefClassVisitor(cv);
		if (SERVER.equals(className))
			return new UnicastServerRefClassVisitor(cv);
		return cv;
	}
}

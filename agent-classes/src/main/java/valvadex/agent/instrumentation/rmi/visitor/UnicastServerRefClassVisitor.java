/*
 * Rewrites UnicastServerRef for server-side RMI tracing. unmarshalCustomCallData calls
 * RmiServerAdvice.unmarshal with its input stream before running its own code. Inside
 * dispatch(Remote,RemoteCall), every INVOKEVIRTUAL of Method.invoke becomes an INVOKESTATIC of
 * RmiServerAdvice.invoke.
 */
package valvadex.agent.instrumentation.rmi.visitor;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * sun.rmi.server.UnicastServerRef: unmarshalCustomCallData first reads the caller payload, and the
 * Method.invoke of dispatch(Remote,RemoteCall) goes through RmiServerAdvice.invoke, which takes the
 * same operands.
 */
public class UnicastServerRefClassVisitor extends ClassVisitor implements Opcodes {
	private static final String ADVICE = "valvadex/agent/instrumentation/rmi/trace/RmiServerAdvice";

	public UnicastServerRefClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (name.equals("unmarshalCustomCallData") && desc.equals("(Ljava/io/ObjectInput;)V"))
			return new MethodVisitor(IASM.API, mv) {
				public void visitCode() {
					super.visitCode();
					mv.visitVarInsn(ALOAD, 1);
					mv.visitMethodInsn(INVOKESTATIC, ADVICE, "unmarshal", "(Ljava/io/ObjectInput;)V", false);
				}
			};
		if (name.equals("dispatch") && desc.equals("(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V"))
			return new MethodVisitor(IASM.API, mv) {
				public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
					// No stack change is needed: the instance call's receiver, target and argument
					// array are already in the order of the static method's three parameters, and
					// both return Object.
					if (opcode == INVOKEVIRTUAL && owner.equals("java/lang/reflect/Method") && name.equals("invoke"))
						super.visitMethodInsn(INVOKESTATIC, ADVICE, "invoke",
								"(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
					else
						super.visitMethodInsn(opcode, owner, name, desc, itf);
				}
			};
		return mv;
	}
}

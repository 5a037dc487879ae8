/*
 * Calls a TraceMain start method with the class, method, descriptor, this and the boxed arguments
 * at entry. Before each return it calls an end method with the same header and the boxed return
 * value. The seven-argument constructor chooses the two method names, and a null name turns that
 * side off. pushHeader keeps the first four arguments identical for both calls.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Calls TraceMain.traceHelperStart with this and the boxed arguments at entry, and traceHelperEnd
 * with the boxed return value (null for void) before each return. The capture hooks use the same
 * weaving for TraceMain.capArgs and capReturn (a null name leaves its side out).
 */
class TraceHelperExtMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
	private static final String END_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V";

	private Type[] paramTypes;
	private Type returnType;
	private boolean isStatic;
	private String className;
	private String methodName;
	private String methodDesc;
	/**
	 * These defaults apply to the public constructor. The seven-argument constructor replaces
	 * them, and null is allowed.
	 */
	private String start = "traceHelperStart", end = "traceHelperEnd";

	TraceHelperExtMV(int access, String desc, MethodVisitor mv, String className, String methodName, String start,
			String end) {
		// The public constructor takes the argument types from the same descriptor and reads
		// static from the access flags.
		this(access, desc, mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access), className, methodName, desc);
		this.start = start;
		this.end = end;
	}

	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String className,
			String methodName, String methodDesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.returnType = Type.getReturnType(desc);
		this.isStatic = isStatic;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
	}

	/**
	 * Pushes the class, method, descriptor and then this, or null in a static method. These are
	 * the first four arguments of both signatures.
	 */
	private void pushHeader() {
		AsmUtil.PUSH(mv, className);
		AsmUtil.PUSH(mv, methodName);
		AsmUtil.PUSH(mv, methodDesc);
		if (isStatic)
			AsmUtil.PUSHNULL(mv);
		else
			mv.visitVarInsn(ALOAD, 0);
	}

	public void visitCode() {
		if (start != null) {
			pushHeader();
			AsmUtil.PUSHARGS(mv, paramTypes, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, start, START_SIGNATURE, false);
		}
		mv.visitCode();
	}

	public void visitInsn(int opcode) {
		// The end hook runs before every one of the six return opcodes, but not when the method
		// exits by an exception.
		if (opcode >= IRETURN && opcode <= RETURN && end != null) {
			int rtnIdx = newLocal(Type.getType(Object.class));
			if (opcode == RETURN) {
				AsmUtil.PUSHNULL(mv);
			} else {
				// For an int return, [I] becomes [I, I] and then [I, Integer]. The boxed copy goes
				// to the local and the int stays for IRETURN.
				mv.visitInsn(returnType.getSize() == 2 ? DUP2 : DUP);
				AsmUtil.box(mv, returnType);
			}
			mv.visitVarInsn(ASTORE, rtnIdx);
			pushHeader();
			mv.visitVarInsn(ALOAD, rtnIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, end, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}

/*
 * Brackets a hooked method. On entry it calls TraceMain.startName with the class name, the method
 * name, and a String argument or null. Before each return of an object or array, it passes the
 * returned value to TraceMain.endName while keeping that value on the stack for the return.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.StringUtil;

class TraceNameMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACE_MAIN = TraceMain.class.getName().replace('.', '/');

	private static final String START_METHOD = "startName";
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	private static final String END_METHOD = "endName";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;)V";

	private Type[] paramTypes;
	private Type returnType;
	private int strArgIdx;
	private String className;
	private String methodName;

	public TraceNameMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String classname,
			String methodname, String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		// A negative index means no String argument was found, so visitCode pushes null in its
		// place.
		strArgIdx = AsmUtil.getStringIdx(access, desc);
		returnType = Type.getReturnType(desc);
		className = classname;
		methodName = methodname;
	}

	@Override
	public void visitCode() {
		if (ConfHook.hook_tx_name_simple_enabled){
			AsmUtil.PUSH(mv, StringUtil.cutLastString(className, '.'));
		} else{
			AsmUtil.PUSH(mv, className);
		}
		
		AsmUtil.PUSH(mv, methodName);
		if (strArgIdx >= 0) {
			mv.visitVarInsn(ALOAD, strArgIdx);
		} else {
			AsmUtil.PUSHNULL(mv);
		}

		mv.visitMethodInsn(INVOKESTATIC, TRACE_MAIN, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			capReturn();
		}
		mv.visitInsn(opcode);
	}

	private void capReturn() {

		Type tp = returnType;
		// Void methods have no value to report, so endName is not called for them.
		if (tp == null || tp.equals(Type.VOID_TYPE)) {
			return;
		}
		// newLocal gives a slot beyond the original locals, so storing the return value overwrites
		// none of the method's own variables.
		int i = newLocal(tp);
		switch (tp.getSort()) {
		case Type.BOOLEAN:
		case Type.CHAR:
		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
		case Type.FLOAT:
		case Type.LONG:
		case Type.DOUBLE:
			// Primitive results return without an endName call.
			break;
		// The stack for ARETURN goes [v], then ASTORE gives [], then two ALOADs give [v, v].
		// endName consumes one copy, leaving [v] for the original ARETURN.
		default: // Type.ARRAY & Type.OBJECT
			mv.visitVarInsn(ASTORE, i);
			mv.visitVarInsn(ALOAD, i);
			mv.visitVarInsn(ALOAD, i);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_MAIN, END_METHOD, END_SIGNATURE, false);
			break;
		}
	}

}

/*
 * Instruments a JDBC-style parameter setter by injecting, ahead of its original body, a static
 * setParam call on the TRACESQL class that receives the parameter index and the value being set.
 * The overload called depends on the type of the setter's second argument, read from the method
 * descriptor in the constructor.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

@Deprecated
public class PsSetParamMV extends LocalVariablesSorter implements Opcodes {

	private String owner;
	private String name;
	private Type args[];

	/**
	 * Signature building is left to PsSetMV, so both visitors produce the same key for a given
	 * owner and method name.
	 */
	public static String getSetSignature(String owner, String name) {
		return PsSetMV.getSetSignature(owner, name);
	}

	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	public PsSetParamMV(int access, String name, String desc, MethodVisitor mv, String owner) {

		super(IASM.API, access, desc, mv);
		this.owner = owner;

		this.args = Type.getArgumentTypes(desc);
		this.name = name;
	}

	public void visitCode() {

		// Slot 1 holds the first argument of an instance method, which is the int index here; each
		// branch below then pushes a second value so every setParam call takes two arguments.
		mv.visitVarInsn(Opcodes.ILOAD, 1);

		// For setNull the second argument is not read; null is traced as a String value.
		if (this.name.equals("setNull")) {
			AsmUtil.PUSH(mv, (String) null);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(ILjava/lang/String;)V", false);
		} else {
			// The second argument sits in slot 2 because the int index takes exactly one slot.
			Type tp = this.args[1];
			switch (tp.getSort()) {
			case Type.BOOLEAN:
				mv.visitVarInsn(Opcodes.ILOAD, 2);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(IZ)V", false);
				break;
			// These types are all held as int on the operand stack, so one (II)V overload covers
			// them.
			case Type.CHAR:
			case Type.BYTE:
			case Type.SHORT:
			case Type.INT:
				mv.visitVarInsn(Opcodes.ILOAD, 2);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(II)V", false);
				break;

			case Type.FLOAT:
				mv.visitVarInsn(Opcodes.FLOAD, 2);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(IF)V", false);
				break;
			// A long or double takes two slots, but as the last argument read, its width does not
			// shift any other index.
			case Type.LONG:
				mv.visitVarInsn(Opcodes.LLOAD, 2);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(IJ)V", false);
				break;
			case Type.DOUBLE:
				mv.visitVarInsn(Opcodes.DLOAD, 2);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(ID)V", false);
				break;
			case Type.ARRAY:
			case Type.OBJECT:
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				// Only an exact java.lang.String type selects the String overload; any other
				// reference, including arrays, goes through the Object overload.
				if (tp.equals(AsmUtil.stringType))
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(ILjava/lang/String;)V", false);
				else
					mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(ILjava/lang/Object;)V", false);
				break;
			default:
				// Other sorts pass the type's text in place of the value.
				AsmUtil.PUSH(mv, tp.toString());
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "setParam", "(ILjava/lang/String;)V", false);
				break;
			}
		}
		super.visitCode();
	}
}

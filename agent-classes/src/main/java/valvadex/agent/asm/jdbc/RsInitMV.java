/*
 * Adds a field-initialisation guard to an instrumented method so the owner's __resultstat__ field
 * holds a ResultStat object by the time the method returns or throws.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.ResultStat;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class RsInitMV extends LocalVariablesSorter implements Opcodes {

	private String owner;

	public RsInitMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
	}

	public void visitInsn(int opcode) {
		// Before every return and athrow, the field is loaded and IFNONNULL jumps past the
		// creation when it is already set, so an existing ResultStat is kept and a new one is
		// stored only when the field is null.
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, "__resultstat__", "Lvalvadex/agent/trace/ResultStat;");
			Label end = new Label();
			mv.visitJumpInsn(IFNONNULL, end);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitTypeInsn(NEW, Type.getInternalName(ResultStat.class));
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(ResultStat.class), "<init>", "()V",false);
			mv.visitFieldInsn(PUTFIELD, owner, "__resultstat__", "Lvalvadex/agent/trace/ResultStat;");
			mv.visitLabel(end);
		}
		mv.visitInsn(opcode);
	}
}

/*
 * Prepends to a method a call to AsmSQL.nativeSQL with slot 0, slot 1 and the database type code
 * given to the constructor; a non-null String result is returned at once, and a null falls through
 * to the method's own body.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class JDBCConnectionNativeMV extends LocalVariablesSorter implements Opcodes {
	private static final String ASMSQL = AsmSQL.class.getName().replace('.', '/');
	private static final String START_METHOD = "nativeSQL";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;I)Ljava/lang/String;";

	private int dbtype;

	public JDBCConnectionNativeMV(int access, String desc, MethodVisitor mv, int dbtype) {
		super(IASM.API, access, desc, mv);
		this.dbtype = dbtype;
	}

	@Override
	public void visitCode() {
		// The helper's result goes into a fresh local from LocalVariablesSorter, so it cannot
		// overwrite slots 0 and 1 or any other existing local.
		int statIdx = newLocal(Type.getType(String.class));

		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		AsmUtil.PUSH(mv, dbtype);
		mv.visitMethodInsn(INVOKESTATIC, ASMSQL, START_METHOD, START_SIGNATURE, false);
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		Label end = new Label();
		mv.visitJumpInsn(IFNULL, end);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitInsn(ARETURN);
		mv.visitLabel(end);
		mv.visitCode();

	}
}

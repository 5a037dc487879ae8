package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Base for Statement execute visitors: TraceSQL.start(this, sql) on entry with the first String
 * argument (start(this) when there is none); PsCommon's handler calls TraceSQL.end(stat, error) on any throw.
 */
public class StCommon extends PsCommon {
	private int sqlIdx;

	public StCommon(int access, String desc, MethodVisitor mv) {
		// The null owner is never read, because visitCode is replaced here without calling
		// PsCommon's version.
		super(access, desc, null, mv);
		sqlIdx = AsmUtil.getStringIdx(access, desc);
	}

	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		if (sqlIdx >= 0) {
			mv.visitVarInsn(ALOAD, sqlIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
		} else {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
		}
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		// As in PsCommon, the protected range starts only after the start result is stored.
		mv.visitLabel(startFinally);
		mv.visitCode();
	}
}

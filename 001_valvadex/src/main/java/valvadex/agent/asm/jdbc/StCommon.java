package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Base for Statement execute visitors: TraceSQL.start(this, sql) on entry with the first String
 * argument (start(this) when there is none), TraceSQL.end(stat, error) on any throw.
 */
public class StCommon extends LocalVariablesSorter implements Opcodes {
	protected static final String TRACESQL = JdbcAsm.TRACE_SQL;
	protected int statIdx;
	private int sqlIdx;
	private Label startFinally = new Label();

	public StCommon(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		sqlIdx = AsmUtil.getStringIdx(access, desc);
	}

	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		if (sqlIdx >= 0) {
			mv.visitVarInsn(ALOAD, sqlIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "start", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
		} else {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "start", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
		}
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}

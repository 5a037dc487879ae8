/*
 * Instruments the connection-pool methods chosen by the given HookingSet, but only instance
 * methods with a body that return java.sql.Connection. DbcOpenMV keeps the token from dbcOpenStart
 * in a new local. It replaces each returned connection with what dbcOpenEnd gives back, cast to
 * Connection. It also appends a catch-all handler that reports the Throwable through the
 * two-argument dbcOpenEnd and rethrows it.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Pool getConnection methods chosen by the HookingSet: TraceSQL.dbcOpenStart(this) on entry,
 * dbcOpenEnd(conn, this, stat) on return (the connection may come back wrapped, so only methods
 * returning java.sql.Connection are hooked) and dbcOpenEnd(stat, error) on a throw.
 */
class DbcOpenCV extends ClassVisitor implements Opcodes {
	private static final String CONN_DESC = "Ljava/sql/Connection;";
	private HookingSet mset;
	private String className;

	public DbcOpenCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static methods are excluded because the injected code loads local 0 as this. Abstract
		// and native methods have no code to rewrite.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0 || !mset.isA(name, desc))
			return mv;
		if (!desc.endsWith(")" + CONN_DESC)) {
			Logger.println("BCI", "jdbc-dbc-open skip " + className + "." + name + desc);
			return mv;
		}
		Logger.println("BCI", "jdbc-dbc-open " + className + "." + name + desc);
		return new DbcOpenMV(access, desc, mv);
	}

	static class DbcOpenMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACESQL = JdbcAsm.TRACE_SQL;
		/**
		 * The guarded range starts here, after the entry call, so a throw from dbcOpenStart itself
		 * is not caught by the appended handler.
		 */
		private Label startFinally = new Label();
		/**
		 * Slot of the dbcOpenStart token. It is set in visitCode before any body instruction is
		 * visited, so visitInsn and visitMaxs can always read it.
		 */
		private int statIdx;

		DbcOpenMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		@Override
		public void visitCode() {
			// Injected instructions go to mv directly, bypassing LocalVariablesSorter's remapping.
			// The absolute slot from newLocal is therefore used as is, while the original locals
			// are shifted around it.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenStart", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(startFinally);
			mv.visitCode();
		}

		@Override
		public void visitInsn(int opcode) {
			if (opcode == ARETURN) {
				// At ARETURN the connection is already on the stack. Pushing this and the token
				// forms dbcOpenEnd(conn, this, stat), whose result replaces the connection.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
				// dbcOpenEnd returns Object, so the cast restores the declared type the verifier
				// requires for the ARETURN.
				mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
			}
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			Label endFinally = new Label();
			// A null type catches every Throwable. The range ends at the handler label placed
			// after the whole body, so it covers every original instruction.
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// One copy of the exception stays on the stack for the final ATHROW, and the other is
			// stored for the report call.
			mv.visitInsn(DUP);
			int errIdx = newLocal(Type.getType(Throwable.class));
			mv.visitVarInsn(ASTORE, errIdx);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenEnd", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			mv.visitInsn(ATHROW);
			// Stack and locals are widened for the injected pushes and the two new locals.
			mv.visitMaxs(maxStack + 8, maxLocals + 2);
		}
	}
}

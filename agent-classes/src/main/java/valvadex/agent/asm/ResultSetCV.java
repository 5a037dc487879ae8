/*
 * Weaves a driver's ResultSet class. All constructors go to RsInitMV, next()Z goes to RsNextMV and
 * close()V goes to RsCloseMV. Both of the inner visitors read the field through owner, which visit
 * sets before any method is visited. Whether the field is declared here depends on whether the
 * super class is also in the target set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.RsInitMV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Driver ResultSet classes: the constructors create the ResultStat field __resultstat__ (declared
 * here unless the super class is a target too and declares it), next() counts the rows through
 * TraceSQL.rsNext and close() reports the fetch through TraceSQL.rsClose.
 */
class ResultSetCV extends ClassVisitor implements Opcodes {
	private static final String STAT_DESC = "Lvalvadex/agent/trace/ResultStat;";
	private HashSet<String> target;
	private String owner;
	private boolean addField;

	public ResultSetCV(ClassVisitor cv, HashSet<String> target) {
		super(IASM.API, cv);
		this.target = target;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		owner = name;
		// If B extends A and both are targets, only A declares the field. B's code then reaches it
		// through GETFIELD on B, which resolves to the inherited field.
		addField = !target.contains(superName);
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public void visitEnd() {
		if (addField)
			super.visitField(ACC_PUBLIC | ACC_TRANSIENT, JdbcAsm.RESULTSTAT_FIELD, STAT_DESC, null, null).visitEnd();
		super.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static, abstract and native methods have no this or no body to weave, so they pass
		// through unchanged.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0)
			return mv;
		if ("<init>".equals(name))
			return new RsInitMV(access, desc, mv, owner);
		if ("next".equals(name) && "()Z".equals(desc))
			return new RsNextMV(mv, owner);
		if ("close".equals(name) && "()V".equals(desc))
			return new RsCloseMV(mv, owner);
		return mv;
	}

	/** Passes the result of next() through TraceSQL.rsNext(hasRow, stat). */
	static class RsNextMV extends MethodVisitor implements Opcodes {
		private String owner;

		RsNextMV(MethodVisitor mv, String owner) {
			super(IASM.API, mv);
			this.owner = owner;
		}

		@Override
		public void visitInsn(int opcode) {
			// Every IRETURN in next() is rewritten. The stack goes from [hasRow] to [hasRow,
			// stat], and rsNext turns that into the value actually returned.
			if (opcode == IRETURN) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.RESULTSTAT_FIELD, STAT_DESC);
				mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "rsNext", "(Z" + STAT_DESC + ")Z", false);
			}
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Two extra slots are needed: one for this and one for the field value on top of the
			// result.
			mv.visitMaxs(maxStack + 2, maxLocals);
		}
	}

	/** Calls TraceSQL.rsClose(stat) on entry of close(). */
	static class RsCloseMV extends MethodVisitor implements Opcodes {
		private String owner;

		RsCloseMV(MethodVisitor mv, String owner) {
			super(IASM.API, mv);
			this.owner = owner;
		}

		@Override
		public void visitCode() {
			// The hook runs before any original instruction of close(). The extra slot holds this
			// and then the field value.
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.RESULTSTAT_FIELD, STAT_DESC);
			mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "rsClose", "(" + STAT_DESC + ")V", false);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			mv.visitMaxs(maxStack + 1, maxLocals);
		}
	}
}

/*
 * Reports calls to the three String-first java.sql.DriverManager.getConnection overloads to the
 * JdbcAsm.TRACE_SQL class. DriverManagerOpenCV picks those methods by name and descriptor.
 * DriverManagerOpenMV calls drmOpenStart with the URL on entry and keeps the result in a new
 * local. It then passes each returned Connection, with that value, through drmOpenEnd, and a
 * catch-all handler hands any throwable to the other drmOpenEnd overload before rethrowing it.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;
import valvadex.util.StringSet;

public class JDBCDriverManagerOpenASM extends IASM implements Opcodes {
	private static String className = "java/sql/DriverManager";
	private static String methodName = "getConnection";
	private static StringSet methodDesc = new StringSet();

	static {
		methodDesc.put("(Ljava/lang/String;)Ljava/sql/Connection;");
		methodDesc.put("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;");
		methodDesc.put("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;");
	}

	/**
	 * Adds no classes to the reserved set; transform matches DriverManager by its exact internal
	 * name instead.
	 */
	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String cname, ClassDesc classDesc) {
		if (!ConfHook.hook_drivermanager_enabled) {
			return cv;
		}

		if (!cname.equals(className)) {
			return cv;
		}
		Logger.println("BCI", "jdbc-drmgr-open " + className);
		return new DriverManagerOpenCV(cv);
	}

	static class DriverManagerOpenCV extends ClassVisitor implements Opcodes {
		public DriverManagerOpenCV(ClassVisitor cv) {
			super(IASM.API, cv);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv != null && methodName.equals(name) && methodDesc.hasKey(desc)) {
				return new DriverManagerOpenMV(access, desc, mv);
			}
			return mv;
		}
	}

	static class DriverManagerOpenMV extends LocalVariablesSorter implements Opcodes {
		private static final String TRACE_SQL = JdbcAsm.TRACE_SQL;
		private static final String START_METHOD = "drmOpenStart";
		private static final String START_SIGNATURE = "(Ljava/lang/String;)Ljava/lang/Object;";
		private static final String END_METHOD = "drmOpenEnd";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE2 = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private Label startFinally = new Label();
		private int statIdx;

		public DriverManagerOpenMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		@Override
		public void visitCode() {
			// These getConnection methods are static, so slot 0 holds the URL String;
			// drmOpenStart's Object result is kept for both end calls.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, START_METHOD, START_SIGNATURE, false);
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			// The protected range begins after the start call and its store, so a throwable from
			// drmOpenStart itself never reaches the handler's end call.
			mv.visitLabel(startFinally);
			mv.visitCode();
		}

		@Override
		public void visitInsn(int opcode) {
			// IRETURN through RETURN covers every return opcode, but these methods return a
			// Connection, so only ARETURN occurs. The Connection on the stack goes to drmOpenEnd
			// with the stored value and is cast back, because drmOpenEnd returns Object.
			if (opcode >= IRETURN && opcode <= RETURN) {
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE, false);
				mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			// The handler is emitted after the whole body. With a null type it catches any
			// throwable, and DUP keeps one copy to store and pass to drmOpenEnd while the other is
			// rethrown.
			Label endFinally = new Label();
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			mv.visitInsn(DUP);
			int errIdx = newLocal(Type.getType(Throwable.class));
			mv.visitVarInsn(ASTORE, errIdx);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, END_METHOD, END_SIGNATURE2, false);
			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack + 8, maxLocals + 2);
		}

	}

}

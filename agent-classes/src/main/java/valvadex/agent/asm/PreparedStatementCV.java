/*
 * Hooks a driver's PreparedStatement class method by method. Constructors and setters are hooked
 * only when ConfHook.sqlparam_field_enabled was set when this visitor was built. Each execute
 * variant is matched by exact name and no-argument descriptor, and each has its own visitor.
 * getUpdateCount is hooked with or without the field. The declaration in visitEnd and the
 * constructor and setter hooks all depend on the same field flag.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteBatch;
import valvadex.agent.asm.jdbc.PsExecuteBatchInternal;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsExecuteUpdate;
import valvadex.agent.asm.jdbc.PsInitMV4Pre;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.asm.jdbc.UpdateCountMV;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.Pair;

/**
 * Driver PreparedStatement classes. With sqlparam_field_enabled the class gets the field
 * _wsqlparam_ (unless it is in noField and inherits it), its constructors record the SQL there and
 * its setters the values; the no-argument execute methods are traced through TraceSQL.
 */
class PreparedStatementCV extends ClassVisitor implements Opcodes {
	private static final String PARAM_DESC = "Lvalvadex/agent/trace/SqlParameter;";
	private String sqlParamDesc;
	private String owner;
	/**
	 * The config value is read once, when this visitor is built, and stays fixed for the whole
	 * class.
	 */
	private boolean field = ConfHook.sqlparam_field_enabled;

	public PreparedStatementCV(ClassVisitor cv, String sqlParamDesc, String className) {
		super(IASM.API, cv);
		this.sqlParamDesc = sqlParamDesc;
		this.owner = className;
	}

	@Override
	public void visitEnd() {
		// Classes in noField get no declaration of their own, but their constructors and setters
		// still use the field.
		if (field && !JDBCPreparedStatementASM.noField.contains(owner))
			super.visitField(ACC_PUBLIC | ACC_TRANSIENT, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC, null, null).visitEnd();
		super.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static, abstract and native methods are returned unchanged, since they have no this or
		// no body to weave.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0)
			return mv;
		if ("<init>".equals(name)) {
			// the constructor writes the field, so without it only the execute hooks remain
			if (!field || JDBCPreparedStatementASM.ignoreInit.contains(new Pair<String, String>(owner, desc)))
				return mv;
			return new PsInitMV4Pre(access, desc, mv, owner, sqlParamDesc);
		}
		// The descriptors must match exactly, so execute(String)Z falls through and is not traced
		// here.
		if ("execute".equals(name) && "()Z".equals(desc))
			return new PsExecute(access, desc, mv, owner, name);
		if ("executeQuery".equals(name) && "()Ljava/sql/ResultSet;".equals(desc))
			return new PsExecuteQuery(access, desc, mv, owner, name);
		if ("executeUpdate".equals(name) && "()I".equals(desc))
			return new PsExecuteUpdate(access, desc, mv, owner, name);
		if ("executeBatch".equals(name) && "()[I".equals(desc))
			return new PsExecuteBatch(access, desc, mv, owner, name);
		if ("executeBatchInternal".equals(name) && "()[J".equals(desc))
			return new PsExecuteBatchInternal(access, desc, mv, owner, name);
		// getUpdateCount is hooked whether or not the field is enabled.
		if ("getUpdateCount".equals(name) && "()I".equals(desc))
			return new UpdateCountMV(mv);
		// "(I" requires an int index as the first argument. isTracedSetter then makes sure a
		// second argument exists before PsSetMV reads args[1].
		if (field && name.startsWith("set") && desc.startsWith("(I") && isTracedSetter(name, desc))
			return new PsSetMV(access, name, desc, mv, owner);
		return mv;
	}

	/**
	 * For setString(ILjava/lang/String;)V the signature ends with "String;)V" and args[1] is
	 * String, so the result is true. For setInt(II)V it ends with "Object;)V", so the result is
	 * true. For setNull(II)V the name alone gives true. For setAsciiStream the signature is null,
	 * so the result is false.
	 */
	private static boolean isTracedSetter(String name, String desc) {
		String sig = PsSetMV.getSetSignature(null, name);
		Type[] args = Type.getArgumentTypes(desc);
		if (sig == null || args.length < 2)
			return false;
		// setString/setNString pass their value as a String; setNull passes none
		return "setNull".equals(name) || !sig.endsWith("String;)V") || args[1].equals(Type.getType(String.class));
	}
}

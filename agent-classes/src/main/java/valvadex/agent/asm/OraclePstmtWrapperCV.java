/*
 * Adds the SqlParameter field to OraclePreparedStatementWrapper classes when
 * JDBCOracleWrapperASM.computeInjectField allows it. Every constructor is then routed through
 * OracleWrapperBridgeMV. visit must run first, because it sets owner and both flags, and visitEnd
 * and visitMethod read them. Subclasses change only tag and inheritsField.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.OracleWrapperBridgeMV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Oracle's OraclePreparedStatementWrapper: gets the field _wsqlparam_ when
 * JDBCOracleWrapperASM.computeInjectField allows it, and then its constructors share the wrapped
 * statement's parameters (OracleWrapperBridgeMV).
 */
class OraclePstmtWrapperCV extends ClassVisitor implements Opcodes {
	protected String owner;
	protected String innerType;
	/** The field is there (declared here or inherited), so the constructors may write it. */
	protected boolean hasField;
	/**
	 * True only when the field is needed and the super class does not already supply it. Only then
	 * is it declared in visitEnd.
	 */
	protected boolean addField;

	public OraclePstmtWrapperCV(ClassVisitor cv, String innerType) {
		super(IASM.API, cv);
		this.innerType = innerType;
	}

	protected String tag() {
		return "jdbc-oracle-pstmt-wrapper " + owner;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		owner = name;
		hasField = JDBCOracleWrapperASM.computeInjectField(innerType);
		// hasField can be true while addField is false. In that case the constructors still write
		// the field that the super class declares.
		addField = hasField && !inheritsField(superName);
		JDBCOracleWrapperASM.logWrapperVisit(tag(), superName, innerType, hasField);
		super.visit(version, access, name, signature, superName, interfaces);
	}

	/**
	 * False here, so this class always declares the field itself when hasField is set.
	 */
	protected boolean inheritsField(String superName) {
		return false;
	}

	@Override
	public void visitEnd() {
		if (addField)
			super.visitField(ACC_PUBLIC | ACC_TRANSIENT, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;",
					null, null).visitEnd();
		super.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only constructors are bridged, and only when the field exists.
		if (mv == null || !hasField || !"<init>".equals(name))
			return mv;
		return new OracleWrapperBridgeMV(access, desc, mv, owner, innerType);
	}
}

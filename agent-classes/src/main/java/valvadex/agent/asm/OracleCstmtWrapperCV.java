package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Oracle's OracleCallableStatementWrapper. It extends OraclePreparedStatementWrapper, which is
 * hooked whenever this one is, so the field is inherited from there rather than declared again.
 */
class OracleCstmtWrapperCV extends OraclePstmtWrapperCV {
	public OracleCstmtWrapperCV(ClassVisitor cv, String innerType) {
		super(cv, innerType);
	}

	protected String tag() {
		return "jdbc-oracle-cstmt-wrapper " + owner;
	}

	/**
	 * The field is not declared again when the direct super is the pstmt wrapper. hasField stays
	 * true, so the constructors are still bridged.
	 */
	protected boolean inheritsField(String superName) {
		return JDBCOracleWrapperASM.PSTMT_WRAPPER.equals(superName);
	}
}

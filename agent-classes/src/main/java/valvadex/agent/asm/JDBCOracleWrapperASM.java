package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

public class JDBCOracleWrapperASM extends IASM {

	static final String PSTMT_WRAPPER = "oracle/jdbc/driver/OraclePreparedStatementWrapper";
	static final String CSTMT_WRAPPER = "oracle/jdbc/driver/OracleCallableStatementWrapper";
	static final String PSTMT_INNER = "oracle/jdbc/driver/OraclePreparedStatement";

	public final HashSet<String> target = new HashSet<String>();

	public JDBCOracleWrapperASM() {
		// Enabling the callable hook also adds the prepared wrapper. The prepared flag alone adds
		// only the prepared wrapper.
		if (ConfHook.hook_oracle_cstmt_enabled) {
			target.add(PSTMT_WRAPPER);
			target.add(CSTMT_WRAPPER);
		} else if (ConfHook.hook_oracle_pstmt_enabled) {
			target.add(PSTMT_WRAPPER);
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled)
			return cv;

		if (!target.contains(className))
			return cv;
		if (!classDesc.mayUseField(JdbcAsm.PSTMT_PARAM_FIELD))
			return cv;
		Logger.println("BCI", "jdbc-oracle-wrapper " + className);
		// Both wrapper visitors are given the same inner type, OraclePreparedStatement.
		if (PSTMT_WRAPPER.equals(className))
			return new OraclePstmtWrapperCV(cv, PSTMT_INNER);

		return new OracleCstmtWrapperCV(cv, PSTMT_INNER);
	}

	/**
	 * Decides whether a field is injected into the wrapper: only when
	 * sqlparam_field_enabled and hook_oracle_pstmt_enabled are set and the inner
	 * type is not in the noField set.
	 */
	static boolean computeInjectField(String innerType) {
		// All three conditions must hold. noField is filled by the JDBCPreparedStatementASM
		// constructor, so a value read before that instance exists sees an empty set.
		return ConfHook.sqlparam_field_enabled && ConfHook.hook_oracle_pstmt_enabled
				&& !JDBCPreparedStatementASM.noField.contains(innerType);
	}

	/**
	 * Logs to the BCI channel the wrapper's super class and whether a field is
	 * injected; when not, also logs the values of the conditions that prevented it.
	 */
	static void logWrapperVisit(String tag, String superName, String innerType, boolean injectField) {
		Logger.println("BCI", tag + " super=" + superName + " injectField=" + injectField);
		if (!injectField) {
			Logger.println("BCI", tag + " skip: inner=" + innerType
					+ " sqlparam_field_enabled=" + ConfHook.sqlparam_field_enabled
					+ " hook_oracle_pstmt_enabled=" + ConfHook.hook_oracle_pstmt_enabled
					+ " inNoField=" + JDBCPreparedStatementASM.noField.contains(innerType));
		}
	}

}

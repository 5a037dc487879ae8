/*
 * Picks the connection-pool and data-source classes whose connection-opening methods DbcOpenCV
 * wraps. A built-in map of known pool classes, each with the no-argument getConnection, is filled
 * only when default connection-open hooks are enabled; patterns from hook_connection_open_patterns
 * are always loaded. reserved registers both, and transform tries the exact-name map before the
 * patterns, returning the visitor unchanged when neither matches or db-open hooking is off.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCConnectionOpenASM extends IASM implements Opcodes {

	/**
	 * Configured patterns are tried in list order through classMatch, and the first one that
	 * includes the class wins in transform.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_connection_open_patterns);

	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public JDBCConnectionOpenASM() {
		if (!ConfHook.hook_connection_open_default_enabled) {
			return;
		}
		// One method-name-plus-descriptor string shared by every built-in entry: getConnection
		// taking no arguments and returning java.sql.Connection.
		String getConnectionSig = "getConnection()Ljava/sql/Connection;";
		AsmUtil.add(reserved, "org/apache/commons/dbcp/BasicDataSource", getConnectionSig);
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp/BasicDataSource", getConnectionSig);
		AsmUtil.add(reserved, "org/apache/tomcat/jdbc/pool/DataSourceProxy", getConnectionSig);
		// dbcp2
		AsmUtil.add(reserved, "org/apache/tomcat/dbcp/dbcp2/BasicDataSource", getConnectionSig);
		AsmUtil.add(reserved, "org/apache/commons/dbcp2/BasicDataSource", getConnectionSig);

		AsmUtil.add(reserved, "jeus/jdbc/connectionpool/DataSourceWrapper", getConnectionSig);
		AsmUtil.add(reserved, "jeus/jdbc/datasource/DataSourceWrapper", getConnectionSig);
		AsmUtil.add(reserved, "com/zaxxer/hikari/HikariDataSource", getConnectionSig);
		AsmUtil.add(reserved, "weblogic/jdbc/common/internal/RmiDataSource", getConnectionSig);
		AsmUtil.add(reserved, "org/jboss/jca/adapters/jdbc/WrapperDataSource", getConnectionSig);
		AsmUtil.add(reserved, "com/jolbox/bonecp/BoneCPDataSource", getConnectionSig);
		AsmUtil.add(reserved, "com/alibaba/druid/pool/DruidPooledConnection", getConnectionSig);

		AsmUtil.add(reserved, "bmt/ds/MyDataSource", getConnectionSig);
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbopen_enabled)
			return cv;

		// An exact entry in the built-in map takes priority, so a class listed there is never
		// checked against the configured patterns.
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new DbcOpenCV(cv, mset, className);
		}

		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new DbcOpenCV(cv, mset, className);
			}
		}

		return cv;
	}
}

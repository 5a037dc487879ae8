/*
 * Only with hook_db_native_enabled, and only for a fixed set of JDBC driver connection classes,
 * wraps the instance nativeSQL(String) method in JDBCConnectionNativeMV. That visitor is given the
 * DB type that DBType derives from the class name. The classes are reserved whatever the flag
 * says, but transform checks the flag before rewriting.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.sql.DBType;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The drivers' physical Connection.nativeSQL answers the AsmSQL markers (JDBCConnectionNativeMV), so
 * JdbcUrls and DBSidUtil reach the connection and its DB type behind a pool's wrapper.
 */
public class JDBCConnectionNativeASM extends IASM implements Opcodes {
	/**
	 * Filled once in the constructor and read by both reserved and transform, so the reserved and
	 * the rewritten classes stay the same set.
	 */
	private HashSet<String> target = new HashSet<String>();

	public JDBCConnectionNativeASM() {
		target.add("org/h2/jdbc/JdbcConnection");
		target.add("oracle/jdbc/driver/PhysicalConnection");
		target.add("org/postgresql/jdbc/PgConnection");
		target.add("com/mysql/jdbc/ConnectionImpl");
		target.add("com/mysql/cj/jdbc/ConnectionImpl");
		target.add("org/mariadb/jdbc/Connection");
		target.add("org/mariadb/jdbc/MariaDbConnection");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerConnection");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_db_native_enabled || !target.contains(className))
			return cv;
		// Computed once per class, outside visitMethod, and captured by the anonymous visitor for
		// every method it sees.
		final int dbtype = DBType.getType(className);
		final String name = className;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
				// Only the exact nativeSQL(String) returning String is hooked; static and abstract
				// declarations are passed through unchanged.
				if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT)) != 0 || !"nativeSQL".equals(method)
						|| !"(Ljava/lang/String;)Ljava/lang/String;".equals(desc))
					return mv;
				Logger.println("BCI", "jdbc-native " + name);
				return new JDBCConnectionNativeMV(access, desc, mv, dbtype);
			}
		};
	}
}

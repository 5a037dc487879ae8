/*
 * Decides which JDBC prepared-statement classes PreparedStatementCV rewrites, and holds lookup
 * tables shared with other classes. The target set starts from hook_jdbc_pstmt_classes and gains a
 * built-in driver list only when default hooks are on. noField is static and rebuilt by each
 * constructor call. transform passes a class on only when SQL hooking is enabled and the class is
 * in target; if parameter fields are wanted, the class must also still be able to take the field.
 * sqlParam supplies an optional per-class descriptor.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

public class JDBCPreparedStatementASM extends IASM implements Opcodes {

	/**
	 * Maps an internal class name to a type descriptor handed to PreparedStatementCV; for any
	 * class absent from this map, get in transform yields null.
	 */
	public static HashMap<String, String> sqlParam = new HashMap<String, String>();
	static {
		sqlParam.put("com/ibm/as400/access/AS400JDBCPreparedStatement", "Lcom/ibm/as400/access/JDSQLStatement;");
	}
	public static HashSet<Pair<String, String>> ignoreInit = new HashSet<Pair<String, String>>();
	static {
		// constructors (class, descriptor) that are not instrumented
		ignoreInit.add(new Pair<String, String>("com/mysql/jdbc/PreparedStatement",
				"(Lcom/mysql/jdbc/MySQLConnection;Ljava/lang/String;)V"));

		// mysql connector 8.x
		ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/PreparedStatement",
				"(Lcom/mysql/cj/api/jdbc/JdbcConnection;Ljava/lang/String;)V"));
		ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/ClientPreparedStatement",
				"(Lcom/mysql/cj/jdbc/JdbcConnection;Ljava/lang/String;)V"));
	}

	/**
	 * An instance field, so each JDBCPreparedStatementASM has its own set of the configured
	 * classes plus the defaults added in its constructor.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_classes);

	/**
	 * Prepared statement classes that get no injected field. Filled from
	 * hook_jdbc_pstmt_nofield_classes and, when the default hooks are enabled, a
	 * built-in list. Also read by JDBCOracleWrapperASM.computeInjectField.
	 */
	public static final HashSet<String> noField = new HashSet<String>();

	public JDBCPreparedStatementASM() {
		// the configured noField classes are loaded regardless of hook_jdbc_pstmt_default_enabled
		noField.clear();
		noField.addAll(HookingSet.getHookingClassSet(ConfHook.hook_jdbc_pstmt_nofield_classes));

		// With defaults off, target holds only the configured classes and noField only the
		// configured no-field classes.
		if (!ConfHook.hook_jdbc_pstmt_default_enabled)
			return;
		// mariadb
		target.add("org/mariadb/jdbc/AbstractMariaDbPrepareStatement");
		target.add("org/mariadb/jdbc/MySQLServerSidePreparedStatement");
		target.add("org/mariadb/jdbc/MySQLPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbClientPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbServerPreparedStatement");

		target.add("org/mariadb/jdbc/AbstractPrepareStatement");
		target.add("org/mariadb/jdbc/BasePrepareStatement");

		target.add("org/mariadb/jdbc/MariaDbPreparedStatementClient");
		target.add("org/mariadb/jdbc/MariaDbPreparedStatementServer");

		target.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		target.add("org/mariadb/jdbc/BasePreparedStatement");
		target.add("org/mariadb/jdbc/ClientPreparedStatement");
		target.add("org/mariadb/jdbc/ServerPreparedStatement");

		// mysql
		target.add("com/mysql/jdbc/PreparedStatement");
		target.add("com/mysql/cj/jdbc/PreparedStatement");

		target.add("com/mysql/jdbc/ServerPreparedStatement");
		target.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		target.add("com/mysql/cj/jdbc/ClientPreparedStatement");
		// aws shaded mysql
		target.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ClientPreparedStatement");
		target.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ServerPreparedStatement");

		// oracle
		if (ConfHook.hook_oracle_pstmt_enabled) {
			// The Oracle inner statement is added only under the same Oracle prepared-statement
			// flag that JDBCOracleWrapperASM checks before injecting a field into its wrappers.
			target.add("oracle/jdbc/driver/OraclePreparedStatement");
		}

		// derby
		target.add("org/apache/derby/impl/jdbc/EmbedPreparedStatement");
		target.add("org/apache/derby/client/am/PreparedStatement");
		// jtds
		target.add("net/sourceforge/jtds/jdbc/JtdsPreparedStatement");
		// FakePreparedStatement
		target.add("bmt/jdbc/FakePreparedStatement");
		target.add("jdbc/FakePreparedStatement");
		target.add("jdbc/FakePreparedStatement2");
		// mssql
		target.add("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement");
		// hsqldb
		target.add("org/hsqldb/jdbc/JDBCPreparedStatement");

		// Cubrid
		target.add("cubrid/jdbc/driver/CUBRIDPreparedStatement");

		// Postgresql
		target.add("org/postgresql/jdbc2/AbstractJdbc2Statement");
		target.add("org/postgresql/jdbc/PgPreparedStatement");

		// EDB
		target.add("com/edb/jdbc/PgPreparedStatement");
		target.add("com/edb/jdbc2/AbstractJdbc2Statement");

		// Altibase
		target.add("Altibase5/jdbc/driver/ABPreparedStatement");
		target.add("Altibase/jdbc/driver/AltibasePreparedStatement");
		target.add("Altibase/jdbc/driver/ABPreparedStatement");

		// AS/400
		target.add("com/ibm/as400/access/AS400JDBCPreparedStatement");

		// informix
		target.add("com/informix/jdbc/IfxPreparedStatement");

		// tibero
		target.add("com/tmax/tibero/jdbc/TbPreparedStatement");
		target.add("com/tmax/tibero/jdbc/driver/TbPreparedStatementImpl");

		// H2
		target.add("org/h2/jdbc/JdbcPreparedStatement");

		// Sybase
		target.add("com/sybase/jdbc2/jdbc/SybPreparedStatement");
		target.add("com/sybase/jdbc4/jdbc/SybPreparedStatement");

		// built-in noField classes
		noField.add("jdbc/FakePreparedStatement2");
		noField.add("com/mysql/jdbc/ServerPreparedStatement");
		noField.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		noField.add("org/mariadb/jdbc/MariaDbClientPreparedStatement");
		noField.add("org/mariadb/jdbc/MariaDbServerPreparedStatement");
		noField.add("org/mariadb/jdbc/MariaDbPreparedStatementClient");
		noField.add("org/mariadb/jdbc/MariaDbPreparedStatementServer");
		noField.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		noField.add("org/mariadb/jdbc/ClientPreparedStatement");
		noField.add("org/mariadb/jdbc/ServerPreparedStatement");
		noField.add("software/aws/rds/jdbc/mysql/shading/com/mysql/cj/jdbc/ServerPreparedStatement");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Every target class, configured or built-in, is registered with the ReservedSet.
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled)
			return cv;

		// An exact-name lookup, so only the listed classes themselves are transformed here, not
		// classes extending them.
		if (!target.contains(className))
			return cv;

		// a redefinition can't add the field that the hooks read
		if (ConfHook.sqlparam_field_enabled && !classDesc.mayUseField(JdbcAsm.PSTMT_PARAM_FIELD))
			return cv;
		// When sqlparam_field_enabled is off, the mayUseField check above is skipped, so a class
		// that cannot take the field is still transformed.
		Logger.println("BCI", "jdbc-pstmt " + className);
		// sqlParam.get yields null for every class except the AS/400 statement, which is the only
		// entry put into the map here.
		return new PreparedStatementCV(cv, sqlParam.get(className), className);
	}

}

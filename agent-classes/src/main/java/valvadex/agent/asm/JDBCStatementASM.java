/*
 * Selects JDBC statement implementation classes for rewriting and hands each matching class to a
 * StatementCV visitor. The target set starts from configured class names, and the constructor adds
 * a built-in list of driver statement classes unless the default list is turned off. reserved
 * registers the same set with a ReservedSet. transform wraps the visitor only when SQL hooking is
 * enabled and the class name is in the set.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCStatementASM extends IASM implements Opcodes {

	/**
	 * Internal class names with slashes, compared directly against the className given to
	 * transform; filled from configuration before the constructor body runs.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_stmt_classes);

	public JDBCStatementASM() {
		// With the default list off, only the configured classes stay in the set.
		if (ConfHook.hook_jdbc_stmt_default_enabled == false)
			return;

		target.add("org/mariadb/jdbc/MySQLStatement");
		// The Oracle statement class needs its own flag on top of the default list.
		if (ConfHook.hook_oracle_stmt_enabled) {
			target.add("oracle/jdbc/driver/OracleStatement");
		}
		target.add("com/mysql/jdbc/StatementImpl");
		target.add("com/mysql/cj/jdbc/StatementImpl");
		target.add("org/apache/derby/impl/jdbc/EmbedStatement");
		target.add("org/apache/derby/client/am/Statement");
		target.add("bmt/jdbc/FakeStatement");
		target.add("jdbc/FakeStatement");
		target.add("net/sourceforge/jtds/jdbc/JtdsStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerStatement");
		target.add("com/tmax/tibero/jdbc/TbStatement");
        target.add("org/hsqldb/jdbc/JDBCStatement");

		target.add("cubrid/jdbc/driver/CUBRIDStatement");
		
		target.add("org/mariadb/jdbc/MariaDbStatement");

        //postgre
        target.add("org/postgresql/jdbc/PgStatement");
        target.add("com/edb/jdbc/PgStatement");

        //as400
        target.add("com/ibm/as400/access/AS400JDBCStatement");

        // informix jdbc
        target.add("com/informix/jdbc/IfxStatement");

        // Altibase jdbc
        target.add("Altibase/jdbc/driver/AltibaseStatement");
        target.add("Altibase/jdbc/driver/ABRStatement");
        target.add("Altibase5/jdbc/driver/ABStatement");
        // This name is already in the set from earlier, and adding it to a HashSet a second time
        // changes nothing.
        target.add("com/tmax/tibero/jdbc/TbStatement");
        target.add("com/tmax/tibero/jdbc/driver/TbStatement");
     
        // h2 DB jdbc
        target.add("org/h2/jdbc/JdbcStatement");

		// sybase jdbc
		target.add("com/sybase/jdbc2/jdbc/SybStatement");
		target.add("com/sybase/jdbc4/jdbc/SybStatement");
        
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_dbsql_enabled == false) {
			return cv;
		}
		// className must be in slash form such as "org/h2/jdbc/JdbcStatement"; a dotted name would
		// never match.
		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "jdbc-stmt " + className);
		return new StatementCV(cv);
	}
}

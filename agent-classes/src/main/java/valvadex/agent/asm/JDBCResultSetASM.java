/*
 * Chooses which JDBC result-set classes ResultSetCV rewrites. Built-in names are written in dotted
 * form and converted to the internal slash form by add, joining the classes from
 * hook_jdbc_rs_classes. The built-in list is added only when default result-set hooks are enabled,
 * and the Oracle classes also depend on their own flag. transform passes a class on only if SQL
 * hooking is on, its exact name is in target, and it may still take the result-set field.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCResultSetASM extends IASM implements Opcodes {

	public final HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_jdbc_rs_classes);

	public JDBCResultSetASM() {
		if (!ConfHook.hook_jdbc_rs_default_enabled) {
			return;
		}

		// mariadb
		add(target, "org.mariadb.jdbc.MySQLResultSet");

		// oracle
		if (ConfHook.hook_oracle_rs_enabled) {
			add(target, "oracle.jdbc.driver.OracleResultSetImpl");
			add(target, "oracle.jdbc.driver.InsensitiveScrollableResultSet");
			add(target, "oracle.jdbc.driver.SensitiveScrollableResultSet");
		}
		// mysql
		add(target, "com.mysql.jdbc.ResultSetImpl");
		add(target, "com.mysql.cj.jdbc.result.ResultSetImpl");

		// postgres
		add(target, "org.postgresql.jdbc2.AbstractJdbc2ResultSet");
		// derby
		add(target, "org.apache.derby.impl.jdbc.EmbedResultSet");
		add(target, "org.apache.derby.client.am.ResultSet");

		// FakeResultSet
		add(target, "bmt.jdbc.FakeResultSet");
		add(target, "jdbc.FakeResultSet");
		// jtds
		add(target, "net.sourceforge.jtds.jdbc.JtdsResultSet");
		// mssql
		add(target, "com.microsoft.sqlserver.jdbc.SQLServerResultSet");

		// tibero
		add(target, "com.tmax.tibero.jdbc.TbResultSet");

		// hsqldb
		add(target, "org.hsqldb.jdbc.JDBCResultSet");
		// Cubrid
		add(target, "cubrid.jdbc.driver.CUBRIDResultSet");

		// mariadb
		add(target, "org.mariadb.jdbc.MariaDbResultSet");
		add(target, "org.mariadb.jdbc.internal.queryresults.resultset.MariaSelectResultSet");
		add(target, "software.aws.rds.jdbc.mysql.shading.com.mysql.cj.jdbc.result.ResultSetImpl");

		// mariadb
		add(target, "org.mariadb.jdbc.client.result.Result");
		add(target, "org.mariadb.jdbc.client.result.CompleteResult");
		add(target, "org.mariadb.jdbc.client.result.StreamingResult");
		add(target, "org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet");

		// EDB
		add(target, "org.postgresql.jdbc.PgResultSet");
		add(target, "com.edb.jdbc.PgResultSet");

		// AS/400
		add(target, "com.ibm.as400.access.AS400JDBCResultSet");

		// informix
		add(target, "com.informix.jdbc.IfxResultSet");

		// Altibase
		add(target, "Altibase.jdbc.driver.AltibaseResultSet");
		add(target, "Altibase.jdbc.driver.ABResultSet");
		add(target, "Altibase5.jdbc.driver.ABResultSet");

		// tibero
		add(target, "com.tmax.tibero.jdbc.TbResultSet");
		add(target, "com.tmax.tibero.jdbc.driver.TbResultSetBase");

		// H2
		add(target, "org.h2.jdbc.JdbcResultSet");

		// Sybase
		add(target, "com.sybase.jdbc2.jdbc.SybResultSet");
		add(target, "com.sybase.jdbc4.jdbc.SybResultSet");

	}

	/**
	 * Converts a dotted name to the slash-separated internal form that transform compares against;
	 * for example, org.h2.jdbc.JdbcResultSet becomes org/h2/jdbc/JdbcResultSet. Adding a name
	 * already present leaves the set unchanged.
	 */
	protected void add(HashSet<String> target, String className) {
		target.add(className.replace('.', '/'));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Registers the converted internal names, configured and built-in, with the ReservedSet.
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled)
			return cv;

		if (!target.contains(className))
			return cv;
		// A class that cannot receive RESULTSTAT_FIELD is always left untouched, unlike the
		// prepared-statement hook, where this check depends on a flag.
		if (!classDesc.mayUseField(JdbcAsm.RESULTSTAT_FIELD))
			return cv;
		Logger.println("BCI", "jdbc-rs " + className);
		// ResultSetCV receives the whole target set, not just the name of the class being
		// transformed.
		return new ResultSetCV(cv, target);
	}
}

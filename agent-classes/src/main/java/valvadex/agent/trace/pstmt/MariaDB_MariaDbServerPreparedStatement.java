/*
 * Reads the SQL of a MariaDB server-side prepared statement in two reflective hops: statement to
 * its serverPrepareResult object, then that object's sql field. Both Field handles are resolved on
 * the first call and reused afterwards.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class MariaDB_MariaDbServerPreparedStatement extends Accessor {
	/**
	 * Both handles start as null. The null test on sql alone decides whether resolution has run.
	 */
	Field serverPrepareResult;
	Field sql;

	public String name() {
		return "org.mariadb.jdbc.MariaDbServerPreparedStatement";
	}

	protected String get(Object pstmt) throws Exception {
		if (sql == null) {
			synchronized (this) {
				// Another thread finished resolving while this one waited for the lock, so only
				// the cached handles are read here.
				if (sql != null) {
					Object preResult = serverPrepareResult.get(pstmt);
					return (String) sql.get(preResult);
				} else {
					Field f = pstmt.getClass()
							.getDeclaredField("serverPrepareResult");
					f.setAccessible(true);
					serverPrepareResult = f;
					Object pre = f.get(pstmt);

					// The sql field is taken from the class of the result object seen on the first
					// call. Later statements must carry the same class, or the get below throws.
					f = pre.getClass().getDeclaredField("sql");
					f.setAccessible(true);
					// sql is stored after serverPrepareResult, so the fast path never meets a set
					// sql with an unset serverPrepareResult.
					sql = f;
					return (String) f.get(pre);
				}
			}
		}
		Object preResult = serverPrepareResult.get(pstmt);
		return (String) sql.get(preResult);
	}

	static public void main(String args[]) throws Exception {
		Class.forName("org.mariadb.jdbc.Driver");
		Connection c1 = DriverManager.getConnection(
				"jdbc:mariadb://localhost:3306/mysql", "root", "");
		PreparedStatement p = c1
				.prepareStatement("select 1 from scouter");
		System.out.println(p.getClass().getName());
		System.out.println("sql: " + new MariaDB_MariaDbServerPreparedStatement().get(p));
	}
}

/*
 * Reads the SQL text of a MariaDB client-side prepared statement through reflection. It looks for
 * the private sqlQuery field, and a main method lets the lookup be tried by hand.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class MariaDB_MariaDbClientPreparedStatement extends Accessor {

	public String name() {
		return "org.mariadb.jdbc.MariaDbClientPreparedStatement";
	}

	/**
	 * getDeclaredField searches only the runtime class and not its superclasses, so an instance of
	 * any other class throws here, and getSql then disables this accessor.
	 */
	protected String get(Object pstmt) throws Exception {
		Field f = pstmt.getClass().getDeclaredField("sqlQuery");
		f.setAccessible(true);
		return (String) f.get(pstmt);
	}

	/**
	 * Manual check: opens a connection to a local server and prepares a statement. It prints the
	 * driver's concrete class and the SQL that get extracts.
	 */
	static public void main(String args[]) throws Exception {
		Class.forName("org.mariadb.jdbc.Driver");
		Connection c1 = DriverManager.getConnection(
				"jdbc:mariadb://localhost:3306/mysql", "root", "");
		PreparedStatement p = c1
				.prepareStatement("select 1 from scouter where 1=1");
		System.out.println(p.getClass().getName());
		System.out.println("sql: " + new MariaDB_MariaDbClientPreparedStatement().get(p));
	}

}

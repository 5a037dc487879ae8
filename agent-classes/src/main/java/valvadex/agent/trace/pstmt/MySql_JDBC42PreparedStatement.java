/*
 * Reads originalSql from MySQL Connector/J JDBC 4.2 statements, resolving the declared field once
 * under a lock and caching its handle.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MySql_JDBC42PreparedStatement extends Accessor {

	public String name() {
		return "com.mysql.jdbc.JDBC42PreparedStatement";
	}

	Field originalSql;

	protected String get(Object pstmt) throws Exception {
		if (originalSql == null) {
			synchronized (this) {
				if (originalSql == null) {
					// The field is declared on com.mysql.jdbc.PreparedStatement, which
					// getDeclaredField on the runtime class would not find. The statement's own
					// loader is used, and initialize=false avoids running static initializers.
					Class holder = Class.forName("com.mysql.jdbc.PreparedStatement", false, pstmt.getClass().getClassLoader());
					Field f = holder.getDeclaredField("originalSql"); 
					f.setAccessible(true);
					originalSql = f;
				}
			}
		}
		return (String) originalSql.get(pstmt);
	}
}

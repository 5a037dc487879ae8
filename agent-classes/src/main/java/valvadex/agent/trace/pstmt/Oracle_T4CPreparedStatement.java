/*
 * Reads the SQL of an Oracle thin-driver statement in two reflective hops: the statement's
 * sqlObject, then that object's originalSql. Both handles are resolved once, and originalSql being
 * set marks that resolution is complete.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class Oracle_T4CPreparedStatement extends Accessor {

	public String name() {
		return "oracle.jdbc.driver.T4CPreparedStatement";
	}

	Field sqlObject;
	Field originalSql;

	protected String get(Object pstmt) throws Exception {
		if (originalSql == null) {
			synchronized (this) {
				if (originalSql != null) {
					Object oracleSql = sqlObject.get(pstmt);
					return (String) originalSql.get(oracleSql);
				} else {
					// sqlObject is expected to be declared exactly two levels above the runtime
					// class. If the hierarchy differs, getDeclaredField throws and the accessor is
					// disabled.
					Class oracleStatement = pstmt.getClass().getSuperclass()
							.getSuperclass();
					Field f = oracleStatement.getDeclaredField("sqlObject");
					f.setAccessible(true);
					sqlObject = f;
					Object oracleSql = f.get(pstmt);

					// originalSql is looked up on the runtime class of the sqlObject value and set
					// last.
					f = oracleSql.getClass().getDeclaredField("originalSql");
					f.setAccessible(true);
					originalSql = f;
					return (String) f.get(oracleSql);
				}
			}
		}
		Object oracleSql = sqlObject.get(pstmt);
		return (String) originalSql.get(oracleSql);
	}
}

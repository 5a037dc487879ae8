/*
 * Numeric codes for supported database drivers. It maps JVM internal class names such as
 * org/mariadb/jdbc/Driver to a code, and converts codes to and from lower-case names.
 */
package valvadex.agent.trace.sql;

import valvadex.util.StringIntMap;

public class DBType {
	public final static int oracle = 1;
	public final static int postgresql = 2;
	public final static int mysql = 3;
	public final static int mariadb = 4;
	public final static int tibero = 5;
	public final static int db2 = 6;
	public final static int mssql = 7;
	public final static int fake = 8;
	public final static int aws_mysql = 9;
	public final static int clickhouse = 10;

	/**
	 * className must use slash-separated internal form; a dotted name such as org.mariadb.Driver
	 * matches nothing except the bare oracle prefix. Example: com/mysql/cj/jdbc/Driver gives 3,
	 * and anything unmatched gives 0.
	 */
	public static int getType(String className) {
		if(className.startsWith("org/postgresql")) return postgresql;
		if(className.startsWith("org/mariadb")) return mariadb;
		if(className.startsWith("com/tmax/tibero")) return tibero;
		// This prefix has no trailing slash, so any class whose name begins with oracle matches.
		if(className.startsWith("oracle")) return oracle;
		if(className.startsWith("com/ibm/db2")) return db2;
		if(className.startsWith("com/mysql")) return mysql;
		// This shaded prefix begins with software/, so the com/mysql test above never catches it.
		if (className.startsWith("software/aws/rds/jdbc/mysql/shading/com/mysql")) return aws_mysql;
		if(className.startsWith("com/microsoft/sqlserver")) return mssql;
		if(className.startsWith("com/clickhouse")) return clickhouse;
		if(className.startsWith("ru/yandex/clickhouse")) return clickhouse;
		if(className.startsWith("jdbc/Fake")) return fake;
		
		return 0;
	}

	/**
	 * Codes outside 1 to 10, including 0 from getType, give none.
	 */
	public static String getString(int dbtype) {
		switch (dbtype) {
		case oracle:
			return "oracle";
		case postgresql:
			return "postgresql";
		case mysql:
			return "mysql";
		case mariadb:
			return "mariadb";
		case tibero:
			return "tibero";
		case db2:
			return "db2";
		case mssql:
			return "mssql";
		case fake:
			return "fake";
		case aws_mysql:
			return "aws_mysql";
		case clickhouse:
			return "clickhouse";
		}
		return "none";
	}
	
	/**
	 * Holds the same names getString returns, so getDBCodeForDBName(getString(c)) returns c for
	 * every code 1 to 10. The name none is not present.
	 */
	private static StringIntMap map = new StringIntMap();
	static {
		map.put("oracle", oracle);
		map.put("postgresql", postgresql);
		map.put("mysql", mysql);
		map.put("mariadb", mariadb);
		map.put("tibero", tibero);
		map.put("db2", db2);
		map.put("mssql", mssql);
		map.put("aws_mysql", aws_mysql);
		map.put("clickhouse", clickhouse);
		map.put("fake", fake);
	}
	
	public static int getDBCodeForDBName(String dbname) {
		return map.get(dbname);
	}

}

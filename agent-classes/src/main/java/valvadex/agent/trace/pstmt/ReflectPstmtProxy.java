/*
 * Maps a statement's exact class name to its Accessor and caches the extracted SQL by identity
 * hash. The cache size follows the cache_pstmt_size setting.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class ReflectPstmtProxy {
	/**
	 * The cache is keyed by System.identityHashCode of the statement. Its maximum is set below
	 * rather than here.
	 */
	private static IntKeyLinkedMap<String> sqlMap = new IntKeyLinkedMap<String>(
			1001, 0.90f);

	private static StringKeyLinkedMap<Accessor> handler = new StringKeyLinkedMap<Accessor>(
			107, 1.0f);
	static {
		add(new MySql_JDBC4PreparedStatement());
		add(new MySql_JDBC42PreparedStatement());
		add(new MariaDB_MariaDbClientPreparedStatement());
		add(new MariaDB_MariaDbServerPreparedStatement());
		add(new Oracle_T4CPreparedStatement());

		// Re-applies the size whenever configuration changes. The call right after covers the
		// value already loaded.
		ConfObserver.add("ReflectPstmtProxy", new Runnable() {
			public void run() {
				sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
			}
		});
		sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
	}

	private static void add(Accessor a) {
		handler.put(a.name(), a);
	}

	public static String getSql(Object pstmt) {
		// Only exact class names are matched, so a subclass of a supported driver class returns
		// null.
		Accessor acc = handler.get(pstmt.getClass().getName());
		if (acc == null) {
			return null;
		}

		int id = System.identityHashCode(pstmt);
		String sql = sqlMap.get(id);
		if (sql != null)
			return sql;

		sql = acc.getSql(pstmt);
		// A null result is not cached, so later calls reach the Accessor again; after a failure
		// that only costs the disabled check.
		if (sql != null) {
			sqlMap.put(id, sql);
		}
		return sql;
	}
}

/*
 * Turns a JDBC connection into an integer hash of its URL, caches one I2 per connection key and
 * sends each newly computed hash and URL pair to DataTextAgent.dbc. getHashKey supplies the key,
 * from the native marker or from the identity hash. getURLHash keeps the plain URL hash in v2 and
 * the pool-qualified hash in v1. The cache is cleared on a DataTextAgent reset and whenever one of
 * the three configuration flags that shape the hash changes.
 */
package valvadex.agent.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.TextValue;
import valvadex.lang.var.I2;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;

public class JdbcUrls {
	static boolean  jdbc_url_enabled ;
	static boolean last_append ;
	static boolean last_native ;
	static {
		DataTextAgent.resets.put(JdbcUrls.class.getName(), new Runnable() {
			@Override
			public void run() {
				table.clear();
				table.setMax(Configure.getInstance().sql_dbc_hash_max);
			}
		});
		
		final Configure conf = Configure.getInstance();
		last_append = conf.trace_dbc_append_classname_enabled;
		last_native = conf.trace_connection_native_enabled;
		jdbc_url_enabled=conf.jdbc_url_enabled;
		
		// A change to any of the three flags clears the table, because the cached hashes were
		// computed under the old setting; the last_ fields are then brought up to date.
		ConfObserver.add(JdbcUrls.class.getName(), new Runnable() {
			@Override
			public void run() {
				if (last_append != conf.trace_dbc_append_classname_enabled)
					table.clear();
				else if (last_native != conf.trace_connection_native_enabled)
					table.clear();
				else if (jdbc_url_enabled != conf.jdbc_url_enabled)
					table.clear();

				last_append = conf.trace_dbc_append_classname_enabled;
				last_native = conf.trace_connection_native_enabled;
				jdbc_url_enabled=conf.jdbc_url_enabled;
			}
		});
	}
	static IntKeyLinkedMap<I2> table = new IntKeyLinkedMap<I2>(2001, 1.0f) {
		protected I2 create(int key) {
			return new I2();
		}
	}.setMax(Configure.getInstance().sql_dbc_hash_max);
	/**
	 * err counts nativeSQL failures. c lets URL failures be logged while it is at least 0, which
	 * gives 11 messages when it starts at 10.
	 */
	static int err, c = 10;

	public static int getURL(ResultSet rs) {
		try {
			return getURLHash(null, rs.getStatement().getConnection());
		} catch (Throwable e) {
		}
		return 0;
	}

	public static int getURL(Statement stmt) {
		try {
			return getURLHash(null, stmt.getConnection());
		} catch (Throwable e) {
		}
		return 0;
	}

	public static int getURL(Statement stmt, TextValue conName) {
		try {
			Connection con = stmt.getConnection();
			conName.value = con.getClass().getName();
			return getURLHash(null, con);
		} catch (Throwable e) {
		}
		return 0;
	}

	/**
	 * Prefers the key that the native marker supplies. After more than 100 failures the native
	 * option is turned off and the failure is logged; every fallback uses the identity hash.
	 */
	public static int getHashKey(Object con) {
		if (conf.trace_connection_native_enabled) {
			try {
				String ok = ((Connection) con).nativeSQL(AsmSQL.valvadex);
				if (AsmSQL.ok == ok) {
					Integer h = AsmSQL.conMap.get();
					if (h != null)
						return h;
				}
			} catch (Exception e) {
				err++;
				if (err > 100) {
					err = 0;
					conf.trace_connection_native_enabled = false;
					Logger.println("nativeSQL() " + e + " " + con.getClass().getName());
				}
			}
		}
		return System.identityHashCode(con);
	}

	/**
	 * v1 answers any call, while v2 answers only calls without a pool class name. Example: with
	 * appending on, pool "P" and URL "jdbc:x", v1 becomes the hash of "jdbc:xP". A call without a
	 * pool name stores the hash of "jdbc:x" in v2, and also in v1 when appending is off. A null
	 * URL returns 0 and caches nothing.
	 */
	public static int getURLHash(String poolClassName, Connection con) {
		if (con == null)
			return 0;
		final int con_hash = getHashKey(con);
		final I2 dbc = table.intern(con_hash);
		if (dbc.v1 != 0)
			return dbc.v1;

		if (poolClassName == null && dbc.v2 != 0)
			return dbc.v2;

		try {
			String url = getURL(con);
			if (url == null)
				return 0;
			
			int dbc_hash;
			if (poolClassName != null) {
				if (conf.trace_dbc_append_classname_enabled)
					url += poolClassName;
				dbc.v1 = dbc_hash = HashUtil.hash(url);
			} else {
				dbc.v2 = dbc_hash = HashUtil.hash(url);
				if (conf.trace_dbc_append_classname_enabled == false) {
					dbc.v1 = dbc_hash;
				}
			}
			DataTextAgent.dbc(dbc_hash, url);
			return dbc_hash;
		} catch (Throwable e) {
			if (c >= 0) {
				Logger.println("connection url trace failed", e);
				c--;
			}
		}
		return 0;
	}

	private static String getURL(Connection con) throws SQLException {
		if (conf.jdbc_url_enabled==false){
			return con.getClass().getName();
		}
		// A call made on this thread while a URL is already being fetched returns null, so
		// getURLHash answers 0 for it.
		if (reent.get() != null)
			return null;
		try {
			reent.set("url");
			// Reads the host spec by reflection through getQueryExecutor and getHostSpec; any
			// failure falls back to the metadata URL.
			if (conf.jdbc_edb_multi_url_enabled) {
				try {
					Object o = call(con, "getQueryExecutor");
					Object hostSpec = call(o, "getHostSpec");
					return hostSpec.toString();
				} catch (Throwable e) {
				}

			}

			String url = con.getMetaData().getURL();
			if (url == null) {
				url = "jdbc";
			} else {
				// drop the parameters after ';' or '?'
				url = trim(url);			
			}
			return url;
		} finally {
			reent.set(null);
		}
	}
	
	private static String trim(String url) {
		final char[] chars = url.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '?':
				return new String(chars, 0, i);
			case ';':
				return new String(chars, 0, i);
			}
		}
		return url;
	}

	/**
	 * Keyed by the URL's String.hashCode in the same table as the connection keys, and fills only
	 * v2.
	 */
	public static int getURLHashDummy(String url) {
		if(url==null){
			return 0;
		}
		int con_hash = url.hashCode();
		final I2 dbc = table.intern(con_hash);
		if (dbc.v2 != 0)
			return dbc.v2;

		try {
			dbc.v2=HashUtil.hash(url);
			DataTextAgent.dbc(dbc.v2, url);
			return dbc.v2;
		} catch (Throwable e) {
		}
		return 0;
	}

	private static ThreadLocal<String> reent = new ThreadLocal<String>();
	private static Configure conf = Configure.getInstance();

	private static Object call(Object target, String method) throws Exception {
		Method m = target.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}
}

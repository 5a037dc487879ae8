/*
 * Finds the database session id behind a JDBC connection and caches it per connection key. getSid
 * takes the key from getNativeHash and asks the driver for its database type through
 * getNativeDBType. It then picks a query in getSqlForSid, runs it on the connection itself and
 * stores the resulting SID in hashTable. getDBType reuses the same type lookup to return a name.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.agent.trace.sql.SID;
import valvadex.util.IntKeyLinkedMap;

class DBSidUtil {
	private static String oracle = "select sid,serial#,USERENV('instance') inst_id from v$session where sid=USERENV('sid')";
	private static String pgsql = "select pg_backend_pid()";
	private static String mysql = "SELECT CONNECTION_ID()";
	private static String aws_mysql = "SELECT CONNECTION_ID()";
	private static String mssql = "SELECT @@SPID AS current_session_id";
	public static String fake = "select sid";

	/**
	 * Maps a connection key to its SID and is capped at 1000 entries through setMax. An empty SID
	 * is stored when no query exists or the query fails, so that connection is not queried again.
	 */
	static IntKeyLinkedMap<SID> hashTable = new IntKeyLinkedMap<SID>().setMax(1000);;
	
	/**
	 * Returns null when the connection has no key, or when the lookup yields no row or fails. It
	 * also returns null when this thread has no trace context, and nothing is cached in that case,
	 * so a later call tries again.
	 */
	static SID getSid(Connection c) {
		int conHash = getNativeHash(c);
		if(conHash==0) {
			return null;
		}
		
		SID conSid = hashTable.get(conHash);
		if(conSid!=null) {
			return conSid;
		}
		
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
		// Raised while the lookup statement runs and lowered in the outer finally, even when the
		// query throws.
		ctx.jdbc_stmt_loading_sid = true;
		try {
			
			int dbtype = getNativeDBType(c);
			String sql4sid = getSqlForSid(dbtype);
			if(sql4sid==null) {
				hashTable.put(conHash, new SID());
				return null;
			}
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = c.createStatement();
				rs = stmt.executeQuery(sql4sid);
				if (rs.next()) {
					SID sid = new SID();
					sid.dbtype = dbtype;
					sid.sid = rs.getInt(1);
					// A reference comparison is enough because getSqlForSid returns the oracle
					// field itself; only that query returns serial# and the instance id, as
					// columns 2 and 3.
					if(oracle==sql4sid) {
						sid.serial=rs.getInt(2);
						sid.inst=rs.getInt(3);
					}
					hashTable.put(conHash, sid);
					return sid;
				}
			} catch (SQLException se) {
				if (ConfDBC.debug_dbc_sid_enabled) {
					long now = System.currentTimeMillis();
					// Both catch paths share last_log, so at most one message is printed per 5000
					// ms.
					if(now-last_log>5000) {
						last_log=now;
						Logger.println(sql4sid, se);
					}
				}
				hashTable.put(conHash, new SID());
			} finally {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}
		} catch (Exception e) {
			if (ConfDBC.debug_dbc_sid_enabled) {
				long now = System.currentTimeMillis();
				if(now-last_log>5000) {
					last_log=now;
					Logger.println(e.getMessage(), e);
				}
			}
		} finally {
			ctx.jdbc_stmt_loading_sid = false;
		}
		}
		return null;
	}
	static long last_log = 0;
	private static int getNativeDBType(Connection c) {
		try {
			// The driver is asked through nativeSQL with the AsmSQL.valvadex_dbtype marker. A null
			// reply or one that is not a number gives 0.
			String dbtype = c.nativeSQL(AsmSQL.valvadex_dbtype);
			if(dbtype==null) {
				return 0;
			}
			return Integer.parseInt(dbtype);
		} catch (Exception e) {
		}
		return 0;
	}

	private static int getNativeHash(Connection con) {
		try {
			String ok = con.nativeSQL(AsmSQL.valvadex);
			if (AsmSQL.ok != ok)
				return 0;			
			Integer h = AsmSQL.conMap.get();
			if (h == null)
				return 0;
			return h;
		} catch (Exception e) {
		}
		return 0;
	}

	private static String getSqlForSid(int dbtype) {
		switch (dbtype) {
		// Type 0, MariaDB, Tibero, DB2 and unknown types have no query and give null; MySQL and
		// AWS MySQL share one statement.
		case 0:
			return null;
		case DBType.oracle:
			return oracle;
		case DBType.postgresql:
			return pgsql;
		case DBType.mysql:
			return mysql;
		case DBType.mariadb:
			return null;
		case DBType.tibero:
			return null;
		case DBType.db2:
			return null;
		case DBType.mssql:
			return mssql;
		case DBType.fake:
			return fake;
		case DBType.aws_mysql:
			return aws_mysql;
		default:
			return null;
		}
	}

	public static String getDBType(Connection conn) {
		int dbtype = getNativeDBType(conn);
		return DBType.getString(dbtype);
	}

}

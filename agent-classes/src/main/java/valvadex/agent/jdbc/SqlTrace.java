/*
 * Implements ISqlTrace by casting the Object arguments to JDBC types and either delegating to
 * JdbcUrls and DBSidUtil or wrapping connections and result sets.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.TextValue;

public class SqlTrace implements ISqlTrace {
	static Configure conf = Configure.getInstance();

	/**
	 * An object that is already a wrapper is returned as it is, so repeated calls never nest
	 * wrappers; wrapResultSet follows the same rule.
	 */
	public Object wrapConnection(Object conn, int dbc, int service) {
		if (conn instanceof DetectSimpleConnection)
			return conn;
		return new DetectSimpleConnection((Connection) conn, dbc, service);
	}

	public Object wrapResultSet(Object rs, int sqlhash, int dbc) {
		if (rs instanceof WrResultSet)
			return rs;
		return new WrResultSet((ResultSet) rs, sqlhash, dbc);
	}

	public String getDBType(Object conn) {
		return DBSidUtil.getDBType((Connection) conn);
	}

	public int getUrlHashFromStatement(Object statement, TextValue conName) {
		return JdbcUrls.getURL((Statement) statement, conName);
	}

	public int getUrlHashFromStatement(Object statement) {
		return JdbcUrls.getURL((Statement) statement);
	}

	public int getURLHashFromConnection(String poolClassName, Object conn) {
		return JdbcUrls.getURLHash(poolClassName, (Connection) conn);
	}

	public int getHashKey(Object conn) {
		return JdbcUrls.getHashKey(conn);
	}

	public SID getConnectionSid(Object conn) {
		return DBSidUtil.getSid((Connection) conn);
	}

	/**
	 * Gives the vendor error code of an SQLException and 0 for any other throwable.
	 */
	public int getErrorCode(Throwable t) {
		if (t instanceof SQLException)
			return ((SQLException) t).getErrorCode();
		return 0;
	}
	

}

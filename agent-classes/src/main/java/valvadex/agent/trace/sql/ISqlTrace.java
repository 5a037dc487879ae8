/*
 * Declares the JDBC tracing hooks: wrapping connections and result sets, hashing URLs and
 * statements, reading session identities and vendor error codes.
 */
package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

public interface ISqlTrace {
	Object wrapConnection(Object conn, int dbc, int service);

	Object wrapResultSet(Object rs, int sqlhash, int dbc);

	String getDBType(Object conn);

	int getUrlHashFromStatement(Object stmt);

	int getUrlHashFromStatement(Object stmt, TextValue text);

	int getURLHashFromConnection(String url, Object conn);

	int getHashKey(Object stmt);

	SID getConnectionSid(Object conn);

	int getErrorCode(Throwable t);
}

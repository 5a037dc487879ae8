/*
 * Wraps a driver PreparedStatement so that its three execute methods are reported through
 * TraceSQL, with the SQL text and a selection of bound parameter values kept in one SqlParameter.
 * Indexed setters always forward to the driver first. Some then record the value, or a label such
 * as "[blob]" for large objects, while the rest only forward. Each execute opens a trace with
 * TraceSQL.start before the driver call and passes the driver's result to a TraceSQL method on
 * success. On failure it ends the trace with the error before rethrowing, and executeQuery may
 * also wrap the result set in WrResultSet.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.sql.TraceSQL;

public class WrPreparedStatement extends WrStatement implements PreparedStatement {
	/**
	 * Lives as long as the statement and is reused across executions: setters write slots by
	 * index, and each execute passes it to TraceSQL.start. The only reset this class asks for is
	 * TraceSQL.clear in clearParameters.
	 */
	final SqlParameter param = new SqlParameter();
	/**
	 * The driver statement; every call ends up here. The callable subclass keeps its own typed
	 * reference to the same object.
	 */
	final PreparedStatement inner;

	/**
	 * sql is stored in param before any execute can run, so each trace started by this statement
	 * carries it. conn and ps go to WrStatement.
	 */
	public 	WrPreparedStatement(Connection conn, PreparedStatement ps, String sql) {
		super(conn, ps);
		this.inner =  ps;
		this.param.setSql(sql);
	}

	/**
	 * Primitive, Timestamp, URL and Time setters only forward, so those values never appear in the
	 * traced parameter list.
	 */
	final public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		inner.setBoolean(parameterIndex, x);
	}

	final public void setByte(int parameterIndex, byte x) throws SQLException {
		inner.setByte(parameterIndex, x);
	}

	final public void setShort(int parameterIndex, short x) throws SQLException {
		inner.setShort(parameterIndex, x);
	}

	final public void setInt(int parameterIndex, int x) throws SQLException {
		inner.setInt(parameterIndex, x);
	}

	final public void setLong(int parameterIndex, long x) throws SQLException {
		inner.setLong(parameterIndex, x);
	}

	final public void setFloat(int parameterIndex, float x) throws SQLException {
		inner.setFloat(parameterIndex, x);
	}

	final public void setDouble(int parameterIndex, double x) throws SQLException {
		inner.setDouble(parameterIndex, x);
	}

	final public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		inner.setTimestamp(parameterIndex, x);
	}

	final public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterIndex, x, cal);
	}

	final public void setURL(int parameterIndex, URL x) throws SQLException {
		inner.setURL(parameterIndex, x);
	}

	final public void setTime(int parameterIndex, Time x) throws SQLException {
		inner.setTime(parameterIndex, x);
	}

	final public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterIndex, x, cal);
	}

	final public boolean execute() throws SQLException {
		// Starts as null so the catch blocks can still call TraceSQL.end when TraceSQL.start
		// itself throws before assigning it.
		Object stat = null;
		try {
			stat = TraceSQL.start(inner, param);

			boolean r = inner.execute();

			// TraceSQL.execute receives the driver's boolean, and its return value is what the
			// caller gets.
			return TraceSQL.execute(r, stat);
		} catch (SQLException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (RuntimeException t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Error t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw new SQLException(t);
		}
	}

	final public ResultSet executeQuery() throws SQLException {
		Object stat = null;
		try {
			stat = TraceSQL.start(inner, param);
			ResultSet rs = inner.executeQuery();
			// Called before any wrapping decision, so the trace sees the driver's own result set.
			TraceSQL.executeQuery(rs, stat);
			// Wrapping needs the inherited conf flag and a result set that is not already a
			// WrResultSet, which prevents double wrapping. The cast requires TraceSQL.start to
			// have returned a LocalContext or null.
			if (conf.trace_rs_wrap_enabled && rs instanceof WrResultSet == false) {
				LocalContext lCtx = (LocalContext) stat;
				if (lCtx == null)
					return rs;
				TraceContext ctx = lCtx.context;
				// A missing context, or an executed_sqlhash of 0, means the driver's result set is
				// returned unwrapped rather than tagged with hash 0.
				if (ctx == null || ctx.executed_sqlhash == 0)
					return rs;
				// The hash and executed_dbc are read from the trace context at this moment, after
				// TraceSQL.executeQuery has run.
				return new WrResultSet(rs, ctx.executed_sqlhash, ctx.executed_dbc);
			}
			return rs;
		} catch (SQLException t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (RuntimeException t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Error t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw new SQLException(t);
		}
	}

	final public int executeUpdate() throws SQLException {
		Object stat = null;
		try {
			stat = TraceSQL.start(inner, param);

			int r = inner.executeUpdate();

			// TraceSQL.executeUpdate receives the driver's row count and returns the value the
			// caller sees.
			return TraceSQL.executeUpdate(r, stat);
		} catch (SQLException e) {
			TraceSQL.end(stat, e);
			throw e;
		} catch (RuntimeException t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Error t) {
			TraceSQL.end(stat, t);
			throw t;
		} catch (Throwable t) {
			TraceSQL.end(stat, t);
			throw new SQLException(t);
		}
	}

	/**
	 * Records null for this index only after the driver accepts the call; if the driver throws,
	 * param is left as it was.
	 */
	final public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterIndex, sqlType, typeName);
		TraceSQL.set(param, parameterIndex, null);
	}

	final public void setNull(int parameterIndex, int sqlType) throws SQLException {
		inner.setNull(parameterIndex, sqlType);
		TraceSQL.set(param, parameterIndex, null);
	}

	/**
	 * BigDecimal, String, byte[], Date and Object values are passed to TraceSQL.set as the objects
	 * themselves.
	 */
	final public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setString(int parameterIndex, String x) throws SQLException {
		inner.setString(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		inner.setBytes(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterIndex, x, cal);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setDate(int parameterIndex, Date x) throws SQLException {
		inner.setDate(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Ascii, unicode, binary and character stream setters only forward, and their content is never
	 * recorded.
	 */
	final public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	final public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterIndex, x);
	}

	final public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterIndex, x, length);
	}

	final public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setUnicodeStream(parameterIndex, x, length);
	}

	final public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	final public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterIndex, x, length);
	}

	final public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterIndex, x);
	}

	/**
	 * The driver is cleared first, then TraceSQL.clear gets both the driver statement and param.
	 * If the driver call throws, the traced values stay as they were.
	 */
	final public void clearParameters() throws SQLException {
		inner.clearParameters();
		TraceSQL.clear(inner, param);
	}

	final public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterIndex, x, targetSqlType);
		TraceSQL.set(param, parameterIndex, x);
	}

	final public void setObject(int parameterIndex, Object x) throws SQLException {
		inner.setObject(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, x);
	}

	/**
	 * Forwards only; no copy of param is taken here for the queued row.
	 */
	final public void addBatch() throws SQLException {
		inner.addBatch();
	}

	final public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	final public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	final public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		inner.setCharacterStream(parameterIndex, reader);
	}

	final public void setRef(int parameterIndex, Ref x) throws SQLException {
		inner.setRef(parameterIndex, x);
	}

	/**
	 * The InputStream forms of setBlob only forward. The Blob form below records the label
	 * "[blob]" instead of any content.
	 */
	final public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		inner.setBlob(parameterIndex, inputStream, length);
	}

	final public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		inner.setBlob(parameterIndex, inputStream);
	}

	final public void setBlob(int parameterIndex, Blob x) throws SQLException {
		inner.setBlob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[blob]");
	}

	/**
	 * Clob and NClob setters record a label naming the kind of value, "[reader]", "[clob]" or
	 * "[nclob]", never the text itself.
	 */
	final public void setClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setClob(parameterIndex, reader);
		TraceSQL.set(param, parameterIndex, "[reader]");
	}

	final public void setClob(int parameterIndex, Clob x) throws SQLException {
		inner.setClob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[clob]");
	}

	final public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setClob(parameterIndex, reader, length);
		TraceSQL.set(param, parameterIndex, "[reader]");
	}

	/**
	 * Arrays, like SQLXML further down, record only a label.
	 */
	final public void setArray(int parameterIndex, Array x) throws SQLException {
		inner.setArray(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[arr]");
	}

	/**
	 * Metadata comes straight from the driver and is not traced.
	 */
	final public ResultSetMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	final public ParameterMetaData getParameterMetaData() throws SQLException {
		return inner.getParameterMetaData();
	}

	/**
	 * RowId, NString and NCharacterStream values only forward and are not recorded.
	 */
	final public void setRowId(int parameterIndex, RowId x) throws SQLException {
		inner.setRowId(parameterIndex, x);
	}

	final public void setNString(int parameterIndex, String value) throws SQLException {
		inner.setNString(parameterIndex, value);
	}

	final public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value);
	}

	final public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		inner.setNCharacterStream(parameterIndex, value, length);
	}

	final public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		inner.setNClob(parameterIndex, reader);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	final public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		inner.setNClob(parameterIndex, reader, length);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	final public void setNClob(int parameterIndex, NClob x) throws SQLException {
		inner.setNClob(parameterIndex, x);
		TraceSQL.set(param, parameterIndex, "[nclob]");
	}

	final public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		inner.setSQLXML(parameterIndex, xmlObject);
		TraceSQL.set(param, parameterIndex, "[xml]");
	}

}

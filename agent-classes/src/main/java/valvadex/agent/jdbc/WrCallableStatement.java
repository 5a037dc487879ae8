/*
 * Adds stored-procedure support to the statement wrapper by forwarding the CallableStatement
 * methods, by index or by parameter name, straight to the driver's statement. Execution, batching
 * and indexed parameter setting are inherited from the superclass, so a call made through this
 * wrapper is traced there with the SQL text given at construction. The OUT-parameter registration,
 * the getters and the named setters added here bypass tracing entirely. The driver statement is
 * held twice, once by the superclass as a PreparedStatement and once here as a CallableStatement,
 * and both references point at the same object.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Most methods are final, so a subclass cannot put logic between the caller and the driver. The
 * two typed getObject overloads at the end are the only methods left overridable.
 */
public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {

	/**
	 * Hides the superclass field of the same name with the narrower CallableStatement type, so
	 * code in this class reaches OUT-parameter methods without casting. Inherited methods still
	 * use the superclass field, which the constructor points at the same object; reassigning only
	 * this field would make the two views act on different statements.
	 */
	CallableStatement inner;

	/**
	 * Passes stmt and sql to the superclass, which stores the SQL for tracing, then keeps its own
	 * typed reference to the same stmt. conn is used only in the super call.
	 */
	public WrCallableStatement(Connection conn, CallableStatement stmt, String sql) {
		super(conn, stmt, sql);
		this.inner = stmt;
	}

	/**
	 * Reads an OUT or INOUT value by name after execution. The driver's object is returned
	 * unchanged and is not recorded in any trace.
	 */
	final public Object getObject(String parameterName) throws SQLException {
		return inner.getObject(parameterName);
	}

	/**
	 * The map is handed to the driver as its SQL-type-to-Java-class mapping for user-defined
	 * types; this wrapper does no conversion of its own.
	 */
	final public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterIndex, map);
	}

	final public Object getObject(int parameterIndex) throws SQLException {
		return inner.getObject(parameterIndex);
	}

	final public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(parameterName, map);
	}

	/**
	 * Primitive getters return the driver's default for SQL NULL, such as false or 0. Callers must
	 * follow them with wasNull to tell a NULL apart from a real false or zero.
	 */
	final public boolean getBoolean(String parameterName) throws SQLException {
		return inner.getBoolean(parameterName);
	}

	final public boolean getBoolean(int parameterIndex) throws SQLException {
		return inner.getBoolean(parameterIndex);
	}

	final public byte getByte(int parameterIndex) throws SQLException {
		return inner.getByte(parameterIndex);
	}

	/**
	 * Name and index overloads each map onto the driver method of the same shape; any lookup of
	 * the name is done by the driver.
	 */
	final public byte getByte(String parameterName) throws SQLException {
		return inner.getByte(parameterName);
	}

	final public short getShort(String parameterName) throws SQLException {
		return inner.getShort(parameterName);
	}

	final public short getShort(int parameterIndex) throws SQLException {
		return inner.getShort(parameterIndex);
	}

	/**
	 * Example: after registerOutParameter(1, Types.INTEGER) and an inherited execute(), getInt(1)
	 * returns the procedure's value. If that value was NULL, it returns 0 and wasNull() then
	 * reports true.
	 */
	final public int getInt(int parameterIndex) throws SQLException {
		return inner.getInt(parameterIndex);
	}

	final public int getInt(String parameterName) throws SQLException {
		return inner.getInt(parameterName);
	}

	final public long getLong(String parameterName) throws SQLException {
		return inner.getLong(parameterName);
	}

	final public long getLong(int parameterIndex) throws SQLException {
		return inner.getLong(parameterIndex);
	}

	final public float getFloat(int parameterIndex) throws SQLException {
		return inner.getFloat(parameterIndex);
	}

	final public float getFloat(String parameterName) throws SQLException {
		return inner.getFloat(parameterName);
	}

	/**
	 * Floating-point values come back exactly as the driver converted them, with no rounding or
	 * caching here.
	 */
	final public double getDouble(String parameterName) throws SQLException {
		return inner.getDouble(parameterName);
	}

	final public double getDouble(int parameterIndex) throws SQLException {
		return inner.getDouble(parameterIndex);
	}

	/**
	 * The array comes straight from the driver with no copy taken in this method.
	 */
	final public byte[] getBytes(int parameterIndex) throws SQLException {
		return inner.getBytes(parameterIndex);
	}

	final public byte[] getBytes(String parameterName) throws SQLException {
		return inner.getBytes(parameterName);
	}

	/**
	 * Array, Ref, Blob, Clob and similar objects come back unwrapped, so later calls on them go
	 * directly to the driver and are outside tracing.
	 */
	final public Array getArray(String parameterName) throws SQLException {
		return inner.getArray(parameterName);
	}

	final public Array getArray(int parameterIndex) throws SQLException {
		return inner.getArray(parameterIndex);
	}

	final public URL getURL(String parameterName) throws SQLException {
		return inner.getURL(parameterName);
	}

	final public URL getURL(int parameterIndex) throws SQLException {
		return inner.getURL(parameterIndex);
	}

	/**
	 * Named setters only forward. Unlike several indexed setters in the superclass, none of them
	 * passes the value to TraceSQL.set, so parameters bound by name never reach the traced
	 * parameter list.
	 */
	final public void setBoolean(String parameterName, boolean x) throws SQLException {
		inner.setBoolean(parameterName, x);
	}

	final public void setByte(String parameterName, byte x) throws SQLException {
		inner.setByte(parameterName, x);
	}

	final public void setShort(String parameterName, short x) throws SQLException {
		inner.setShort(parameterName, x);
	}

	final public void setInt(String parameterName, int x) throws SQLException {
		inner.setInt(parameterName, x);
	}

	final public void setLong(String parameterName, long x) throws SQLException {
		inner.setLong(parameterName, x);
	}

	final public void setFloat(String parameterName, float x) throws SQLException {
		inner.setFloat(parameterName, x);
	}

	final public void setDouble(String parameterName, double x) throws SQLException {
		inner.setDouble(parameterName, x);
	}

	/**
	 * The Calendar overload gives the driver a calendar to use for time-zone conversion; the
	 * wrapper passes it through untouched.
	 */
	final public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		inner.setTimestamp(parameterName, x);
	}

	final public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		inner.setTimestamp(parameterName, x, cal);
	}

	/**
	 * Ref, String and the other object getters may return null for SQL NULL; no substitution
	 * happens here.
	 */
	final public Ref getRef(String parameterName) throws SQLException {
		return inner.getRef(parameterName);
	}

	final public Ref getRef(int parameterIndex) throws SQLException {
		return inner.getRef(parameterIndex);
	}

	final public String getString(String parameterName) throws SQLException {
		return inner.getString(parameterName);
	}

	final public String getString(int parameterIndex) throws SQLException {
		return inner.getString(parameterIndex);
	}

	final public void setURL(String parameterName, URL val) throws SQLException {
		inner.setURL(parameterName, val);
	}

	final public void setTime(String parameterName, Time x) throws SQLException {
		inner.setTime(parameterName, x);
	}

	final public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		inner.setTime(parameterName, x, cal);
	}

	/**
	 * Time, Date and Timestamp getters come in plain and Calendar forms, and each form calls the
	 * driver method of identical shape.
	 */
	final public Time getTime(int parameterIndex) throws SQLException {
		return inner.getTime(parameterIndex);
	}

	final public Time getTime(String parameterName) throws SQLException {
		return inner.getTime(parameterName);
	}

	final public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return inner.getTime(parameterName, cal);
	}

	final public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTime(parameterIndex, cal);
	}

	final public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getDate(parameterIndex, cal);
	}

	final public Date getDate(String parameterName) throws SQLException {
		return inner.getDate(parameterName);
	}

	final public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return inner.getDate(parameterName, cal);
	}

	final public Date getDate(int parameterIndex) throws SQLException {
		return inner.getDate(parameterIndex);
	}

	/**
	 * OUT registration must happen before the inherited execute, executeQuery or executeUpdate
	 * runs, because the driver needs the SQL type to fetch the value. The scale form sets the
	 * digits after the decimal point for NUMERIC or DECIMAL results.
	 */
	final public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	final public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType);
	}

	final public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	/**
	 * The typeName forms name a user-defined or REF type for the driver to use when returning the
	 * value.
	 */
	final public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	final public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	final public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Reports on the last value read from the driver statement. Every getter here forwards to that
	 * same object, so the answer matches the last getter called through this wrapper.
	 */
	final public boolean wasNull() throws SQLException {
		return inner.wasNull();
	}

	final public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return inner.getBigDecimal(parameterIndex);
	}

	/**
	 * Forwards the older scale-taking overload that JDBC marks deprecated; the driver applies the
	 * scale.
	 */
	final public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return inner.getBigDecimal(parameterIndex, scale);
	}

	final public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return inner.getBigDecimal(parameterName);
	}

	final public Timestamp getTimestamp(String parameterName) throws SQLException {
		return inner.getTimestamp(parameterName);
	}

	final public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return inner.getTimestamp(parameterIndex);
	}

	final public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterIndex, cal);
	}

	final public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return inner.getTimestamp(parameterName, cal);
	}

	/**
	 * Blob and Clob locators returned here belong to the driver and are valid only as long as the
	 * driver allows.
	 */
	final public Blob getBlob(String parameterName) throws SQLException {
		return inner.getBlob(parameterName);
	}

	final public Blob getBlob(int parameterIndex) throws SQLException {
		return inner.getBlob(parameterIndex);
	}

	final public Clob getClob(String parameterName) throws SQLException {
		return inner.getClob(parameterName);
	}

	final public Clob getClob(int parameterIndex) throws SQLException {
		return inner.getClob(parameterIndex);
	}

	/**
	 * A named setNull is not recorded for tracing either, whereas the indexed setNull in the
	 * superclass records null for its index.
	 */
	final public void setNull(String parameterName, int sqlType) throws SQLException {
		inner.setNull(parameterName, sqlType);
	}

	final public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		inner.setNull(parameterName, sqlType, typeName);
	}

	final public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		inner.setBigDecimal(parameterName, x);
	}

	/**
	 * String and byte[] values set by name go only to the driver, so a trace of this call shows
	 * none of them.
	 */
	final public void setString(String parameterName, String x) throws SQLException {
		inner.setString(parameterName, x);
	}

	final public void setBytes(String parameterName, byte[] x) throws SQLException {
		inner.setBytes(parameterName, x);
	}

	final public void setDate(String parameterName, Date x) throws SQLException {
		inner.setDate(parameterName, x);
	}

	final public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		inner.setDate(parameterName, x, cal);
	}

	/**
	 * Stream setters come in int-length, long-length and no-length forms. The stream is handed to
	 * the driver as is, and this wrapper neither reads nor closes it.
	 */
	final public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	final public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		inner.setAsciiStream(parameterName, x);
	}

	final public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setAsciiStream(parameterName, x, length);
	}

	final public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	final public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		inner.setBinaryStream(parameterName, x);
	}

	final public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		inner.setBinaryStream(parameterName, x, length);
	}

	/**
	 * scale matters for DECIMAL and NUMERIC targets. Converting x to targetSqlType is left to the
	 * driver.
	 */
	final public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType, scale);
	}

	final public void setObject(String parameterName, Object x) throws SQLException {
		inner.setObject(parameterName, x);
	}

	final public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		inner.setObject(parameterName, x, targetSqlType);
	}

	final public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		inner.setCharacterStream(parameterName, reader, length);
	}

	final public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		inner.setCharacterStream(parameterName, reader);
	}

	final public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		inner.setCharacterStream(parameterName, reader, length);
	}

	final public RowId getRowId(int parameterIndex) throws SQLException {
		return inner.getRowId(parameterIndex);
	}

	final public RowId getRowId(String parameterName) throws SQLException {
		return inner.getRowId(parameterName);
	}

	final public void setRowId(String parameterName, RowId x) throws SQLException {
		inner.setRowId(parameterName, x);
	}

	final public void setNString(String parameterName, String value) throws SQLException {
		inner.setNString(parameterName, value);
	}

	/**
	 * National-character setters forward the Reader or value as is; a length, when given, is
	 * passed through without any check here.
	 */
	final public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		inner.setNCharacterStream(parameterName, value, length);
	}

	final public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		inner.setNCharacterStream(parameterName, value);
	}

	final public void setNClob(String parameterName, Reader reader) throws SQLException {
		inner.setNClob(parameterName, reader);
	}

	final public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		inner.setNClob(parameterName, reader, length);
	}

	final public void setNClob(String parameterName, NClob value) throws SQLException {
		inner.setNClob(parameterName, value);
	}

	/**
	 * Clob and Blob setters by name forward the Reader, stream or locator without recording a
	 * label, unlike their indexed counterparts in the superclass.
	 */
	final public void setClob(String parameterName, Reader reader) throws SQLException {
		inner.setClob(parameterName, reader);
	}

	final public void setClob(String parameterName, Clob x) throws SQLException {
		inner.setClob(parameterName, x);
	}

	final public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		inner.setClob(parameterName, reader, length);
	}

	final public void setBlob(String parameterName, Blob x) throws SQLException {
		inner.setBlob(parameterName, x);
	}

	final public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		inner.setBlob(parameterName, inputStream);
	}

	final public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		inner.setBlob(parameterName, inputStream, length);
	}

	final public NClob getNClob(String parameterName) throws SQLException {
		return inner.getNClob(parameterName);
	}

	final public NClob getNClob(int parameterIndex) throws SQLException {
		return inner.getNClob(parameterIndex);
	}

	/**
	 * SQLXML values are forwarded in both directions without inspection.
	 */
	final public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		inner.setSQLXML(parameterName, xmlObject);
	}

	final public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return inner.getSQLXML(parameterIndex);
	}

	final public SQLXML getSQLXML(String parameterName) throws SQLException {
		return inner.getSQLXML(parameterName);
	}

	final public String getNString(String parameterName) throws SQLException {
		return inner.getNString(parameterName);
	}

	final public String getNString(int parameterIndex) throws SQLException {
		return inner.getNString(parameterIndex);
	}

	/**
	 * Returned readers come directly from the driver, so reading from them is not traced.
	 */
	final public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return inner.getNCharacterStream(parameterIndex);
	}

	final public Reader getNCharacterStream(String parameterName) throws SQLException {
		return inner.getNCharacterStream(parameterName);
	}

	final public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return inner.getCharacterStream(parameterIndex);
	}

	final public Reader getCharacterStream(String parameterName) throws SQLException {
		return inner.getCharacterStream(parameterName);
	}

	/**
	 * Not final, so a subclass may change how the typed conversion is done. As written, the driver
	 * converts the value at index i to type.
	 */
	public <T> T getObject(int i, Class<T> type) throws SQLException {
		
		return inner.getObject(i, type);
	}

	/**
	 * Name-based twin of the overload above: here i holds a parameter name, not an index.
	 */
	public <T> T getObject(String i, Class<T> type) throws SQLException {
		
		return inner.getObject(i, type);
	}
}

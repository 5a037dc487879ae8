/*
 * Wraps a driver ResultSet so that the rows an application reads are counted and reported. A
 * ResultStat is built from the SQL hash and dbc given at construction. Each next() passes its
 * result to that stat, and close() calls stat.close before closing inner. Every other method
 * passes its arguments to inner and returns its result or exception unchanged, so cursor moves
 * such as absolute, relative, first or last, and all updates, never reach the stat.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import valvadex.agent.trace.ResultStat;

/**
 * ResultSet wrapper that counts the rows read by next() and reports them at close as the fetch
 * of the SQL (hash and dbc) that made it. Every other call goes straight to inner.
 */
public class WrResultSet implements ResultSet {
	/**
	 * The driver's result set. Every call ends here, and the wrapper keeps no row data of its own.
	 */
	final ResultSet inner;
	/**
	 * Changed only by next() and close(); one per wrapper.
	 */
	final ResultStat stat;

	/**
	 * inner must not be null, because every method dereferences it without a check.
	 */
	public WrResultSet(ResultSet inner, int sqlhash, int dbc) {
		this.inner = inner;
		// Built once, so all rows read through this wrapper count toward one pair of SQL hash and
		// dbc.
		stat = new ResultStat(sqlhash, dbc);
	}

	public boolean next() throws SQLException {
		// inner.next() runs first; if it throws, stat.next is not reached and that attempt is not
		// counted.
		boolean b = inner.next();
		// The result is passed whether true or false, so stat also sees the move past the last
		// row.
		stat.next(b);
		return b;
	}

	public void close() throws SQLException {
		// stat.close runs before inner.close, so the fetch is reported even when closing the
		// driver's result set throws.
		stat.close();
		inner.close();
	}

	/**
	 * Column getters never touch stat, so reading values does not change the row count.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return inner.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return inner.getObject(columnLabel, type);
	}

	/**
	 * Answered by inner alone; the result is whatever the driver's unwrap returns.
	 */
	public <T> T unwrap(Class<T> x) throws SQLException {
		return inner.unwrap(x);
	}

	/**
	 * Scrolling moves such as absolute bypass stat, since only rows reached through next() are
	 * counted.
	 */
	public boolean absolute(int rows) throws SQLException {
		return inner.absolute(rows);
	}

	/**
	 * first() places the cursor on a row without counting it.
	 */
	public boolean first() throws SQLException {
		return inner.first();
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return inner.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return inner.getBoolean(columnLabel);
	}

	public boolean isAfterLast() throws SQLException {
		return inner.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return inner.isBeforeFirst();
	}

	/**
	 * Reports the driver's state; the wrapper keeps no closed flag of its own.
	 */
	public boolean isClosed() throws SQLException {
		return inner.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return inner.isFirst();
	}

	public boolean isLast() throws SQLException {
		return inner.isLast();
	}

	/**
	 * last() skips to the final row without adding the skipped rows to the count.
	 */
	public boolean last() throws SQLException {
		return inner.last();
	}

	/**
	 * Moving back leaves the count as it is; a row reached again by a later next() is counted
	 * again.
	 */
	public boolean previous() throws SQLException {
		return inner.previous();
	}

	/**
	 * relative(n) moves by n rows either way without touching stat.
	 */
	public boolean relative(int rows) throws SQLException {
		return inner.relative(rows);
	}

	public boolean rowDeleted() throws SQLException {
		return inner.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return inner.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return inner.rowUpdated();
	}

	/**
	 * Refers to the last getter called on inner, which is the last getter called here, since all
	 * getters delegate.
	 */
	public boolean wasNull() throws SQLException {
		return inner.wasNull();
	}

	/**
	 * Asked of inner alone, so this wrapper class itself plays no part in the answer.
	 */
	public boolean isWrapperFor(Class<?> x) throws SQLException {
		return inner.isWrapperFor(x);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return inner.getByte(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return inner.getByte(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return inner.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return inner.getBytes(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return inner.getDouble(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return inner.getDouble(columnLabel);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return inner.getFloat(columnIndex);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return inner.getFloat(columnLabel);
	}

	public int findColumn(String columnLabel) throws SQLException {
		return inner.findColumn(columnLabel);
	}

	public int getConcurrency() throws SQLException {
		return inner.getConcurrency();
	}

	public int getFetchDirection() throws SQLException {
		return inner.getFetchDirection();
	}

	/**
	 * Fetch size changes how the driver pulls rows from the database, not how many next() calls
	 * stat sees.
	 */
	public int getFetchSize() throws SQLException {
		return inner.getFetchSize();
	}

	public int getHoldability() throws SQLException {
		return inner.getHoldability();
	}

	public int getInt(int columnIndex) throws SQLException {
		return inner.getInt(columnIndex);
	}

	public int getInt(String columnLabel) throws SQLException {
		return inner.getInt(columnLabel);
	}

	/**
	 * The driver's row number, which can differ from stat's count after scrolling or after rows
	 * were skipped.
	 */
	public int getRow() throws SQLException {
		return inner.getRow();
	}

	public int getType() throws SQLException {
		return inner.getType();
	}

	/**
	 * Streams come straight from the driver; reading them is not tracked.
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return inner.getAsciiStream(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return inner.getAsciiStream(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return inner.getBinaryStream(columnIndex);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return inner.getBinaryStream(columnLabel);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return inner.getUnicodeStream(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return inner.getUnicodeStream(columnLabel);
	}

	/**
	 * Character readers are likewise the driver's own, with no counting of the data read.
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return inner.getCharacterStream(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return inner.getCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return inner.getNCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return inner.getNCharacterStream(columnLabel);
	}

	/**
	 * Values come from the row inner is on, which is the row the last next() or scroll call left
	 * it on.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		return inner.getObject(columnIndex);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(columnIndex, map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return inner.getObject(columnLabel);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return inner.getObject(columnLabel, map);
	}

	/**
	 * The cursor name belongs to inner's statement; the wrapper adds nothing to it.
	 */
	public String getCursorName() throws SQLException {
		return inner.getCursorName();
	}

	public String getNString(int columnIndex) throws SQLException {
		return inner.getNString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return inner.getNString(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return inner.getString(columnIndex);
	}

	public String getString(String columnLabel) throws SQLException {
		return inner.getString(columnLabel);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return inner.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException {
		return inner.getBigDecimal(columnIndex, x);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return inner.getBigDecimal(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException {
		return inner.getBigDecimal(columnLabel, x);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return inner.getURL(columnIndex);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return inner.getURL(columnLabel);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return inner.getArray(columnIndex);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return inner.getArray(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return inner.getBlob(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return inner.getBlob(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return inner.getClob(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return inner.getClob(columnLabel);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return inner.getDate(columnIndex);
	}

	public Date getDate(int columnIndex, Calendar x) throws SQLException {
		return inner.getDate(columnIndex, x);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return inner.getDate(columnLabel);
	}

	public Date getDate(String columnLabel, Calendar x) throws SQLException {
		return inner.getDate(columnLabel, x);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return inner.getNClob(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return inner.getNClob(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return inner.getRef(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return inner.getRef(columnLabel);
	}

	/**
	 * Metadata comes from inner, so the column indexes and labels used with this wrapper are the
	 * driver's.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return inner.getRowId(columnIndex);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return inner.getRowId(columnLabel);
	}

	/**
	 * Warnings come from inner; the wrapper raises none of its own.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return inner.getWarnings();
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return inner.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return inner.getSQLXML(columnLabel);
	}

	/**
	 * Returns the statement that inner reports, with no wrapping at this level.
	 */
	public Statement getStatement() throws SQLException {
		return inner.getStatement();
	}

	public Time getTime(int columnIndex) throws SQLException {
		return inner.getTime(columnIndex);
	}

	public Time getTime(int columnIndex, Calendar x) throws SQLException {
		return inner.getTime(columnIndex, x);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return inner.getTime(columnLabel);
	}

	public Time getTime(String columnLabel, Calendar x) throws SQLException {
		return inner.getTime(columnLabel, x);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return inner.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException {
		return inner.getTimestamp(columnIndex, x);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return inner.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException {
		return inner.getTimestamp(columnLabel, x);
	}

	public long getLong(int columnIndex) throws SQLException {
		return inner.getLong(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return inner.getLong(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return inner.getShort(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return inner.getShort(columnLabel);
	}

	/**
	 * Jumping past the end bypasses stat, so the rows skipped this way are not counted.
	 */
	public void afterLast() throws SQLException {
		inner.afterLast();
	}

	/**
	 * Rewinding does not reset stat, so rows read again with next() add to the same count.
	 */
	public void beforeFirst() throws SQLException {
		inner.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		inner.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		inner.clearWarnings();
	}

	/**
	 * Row changes go to inner and leave the fetch count unchanged.
	 */
	public void deleteRow() throws SQLException {
		inner.deleteRow();
	}

	/**
	 * An inserted row is not read through next(), so it adds nothing to stat.
	 */
	public void insertRow() throws SQLException {
		inner.insertRow();
	}

	public void moveToCurrentRow() throws SQLException {
		inner.moveToCurrentRow();
	}

	/**
	 * Moving to the insert row goes around next(), so the move adds nothing to stat.
	 */
	public void moveToInsertRow() throws SQLException {
		inner.moveToInsertRow();
	}

	public void refreshRow() throws SQLException {
		inner.refreshRow();
	}

	/**
	 * Only a hint to the driver; the count still follows next() calls alone.
	 */
	public void setFetchDirection(int rows) throws SQLException {
		inner.setFetchDirection(rows);
	}

	public void setFetchSize(int rows) throws SQLException {
		inner.setFetchSize(rows);
	}

	/**
	 * Updates are staged in inner until updateRow or insertRow sends them, as JDBC defines.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		inner.updateArray(columnIndex, x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		inner.updateArray(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		inner.updateAsciiStream(columnIndex, x);
	}

	/**
	 * The int and long length overloads each go to the matching overload of inner, so the length
	 * type is kept.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		inner.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		inner.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		inner.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		inner.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		inner.updateAsciiStream(columnLabel, x, length);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		inner.updateBigDecimal(columnIndex, x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		inner.updateBigDecimal(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		inner.updateBinaryStream(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		inner.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		inner.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		inner.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		inner.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		inner.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		inner.updateBlob(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		inner.updateBlob(columnIndex, x, length);
	}

	/**
	 * The Blob, InputStream and length forms each map one to one onto inner's overloads.
	 */
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		inner.updateBlob(columnIndex, x);
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		inner.updateBlob(columnLabel, x);
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		inner.updateBlob(columnLabel, x, length);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		inner.updateBlob(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		inner.updateBoolean(columnIndex, x);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		inner.updateBoolean(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		inner.updateByte(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		inner.updateByte(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		inner.updateBytes(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		inner.updateBytes(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		inner.updateCharacterStream(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		inner.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		inner.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		inner.updateCharacterStream(columnLabel, x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		inner.updateCharacterStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		inner.updateCharacterStream(columnLabel, x, length);
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		inner.updateClob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		inner.updateClob(columnIndex, x, length);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		inner.updateClob(columnIndex, x);
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		inner.updateClob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		inner.updateClob(columnLabel, x, length);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		inner.updateClob(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		inner.updateDate(columnIndex, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		inner.updateDate(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		inner.updateDouble(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		inner.updateDouble(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		inner.updateFloat(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		inner.updateFloat(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		inner.updateInt(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		inner.updateInt(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		inner.updateLong(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		inner.updateLong(columnLabel, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		inner.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		inner.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		inner.updateNCharacterStream(columnLabel, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		inner.updateNCharacterStream(columnLabel, x, length);
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		inner.updateNClob(columnIndex, x);
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		inner.updateNClob(columnIndex, x, length);
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		inner.updateNClob(columnIndex, x);
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		inner.updateNClob(columnLabel, x);
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		inner.updateNClob(columnLabel, x, length);
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		inner.updateNClob(columnLabel, x);
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		inner.updateNString(columnIndex, x);
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		inner.updateNString(columnLabel, x);
	}

	/**
	 * Setting a column to SQL NULL is also staged in inner with no effect on stat.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		inner.updateNull(columnIndex);
	}

	public void updateNull(String columnLabel) throws SQLException {
		inner.updateNull(columnLabel);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		inner.updateObject(columnIndex, x);
	}

	/**
	 * The length argument is passed on unchanged as the scale or length that inner's updateObject
	 * expects.
	 */
	public void updateObject(int columnIndex, Object x, int length) throws SQLException {
		inner.updateObject(columnIndex, x, length);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		inner.updateObject(columnLabel, x);
	}

	public void updateObject(String columnLabel, Object x, int length) throws SQLException {
		inner.updateObject(columnLabel, x, length);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		inner.updateRef(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		inner.updateRef(columnLabel, x);
	}

	/**
	 * Sends the staged updates through inner; the count in stat is unaffected.
	 */
	public void updateRow() throws SQLException {
		inner.updateRow();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		inner.updateRowId(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		inner.updateRowId(columnLabel, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		inner.updateSQLXML(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		inner.updateSQLXML(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		inner.updateShort(columnIndex, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		inner.updateShort(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		inner.updateString(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		inner.updateString(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		inner.updateTime(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		inner.updateTime(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		inner.updateTimestamp(columnIndex, x);
	}

	/**
	 * Like every method here, any new ResultSet method must be forwarded to inner in the same way,
	 * or this class no longer compiles against that interface.
	 */
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		inner.updateTimestamp(columnLabel, x);
	}
}

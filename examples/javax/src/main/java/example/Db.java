/*
 * Runs the same four SQL steps through a plain DriverManager connection, a HikariCP pool and a
 * tomcat-jdbc pool, all against one named in-memory H2 database. Each pool is created once and
 * kept. Any SQL failure other than the deliberate bad query surfaces as an unchecked exception.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.pool.PoolProperties;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * SQL on an in-memory H2 for /hello: a statement, a prepared one with parameters, a read query and a failing one,
 * through DriverManager, a HikariCP pool and a tomcat-jdbc pool.
 */
public class Db {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the table made through one connection is there for the next.
	 */
	static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
	private static HikariDataSource hikari;
	private static org.apache.tomcat.jdbc.pool.DataSource tomcat;

	/**
	 * Synchronized so that concurrent requests build only one pool.
	 */
	public static synchronized HikariDataSource hikari() {
		if (hikari == null) {
			HikariConfig c = new HikariConfig();
			c.setJdbcUrl(URL);
			c.setUsername("sa");
			c.setPoolName("example-hikari");
			c.setMaximumPoolSize(4);
			c.setRegisterMbeans(false);
			hikari = new HikariDataSource(c);
		}
		return hikari;
	}

	public static synchronized org.apache.tomcat.jdbc.pool.DataSource tomcat() {
		if (tomcat == null) {
			PoolProperties p = new PoolProperties();
			p.setUrl(URL);
			p.setDriverClassName("org.h2.Driver");
			p.setUsername("sa");
			p.setName("example-tomcat");
			tomcat = new org.apache.tomcat.jdbc.pool.DataSource(p);
		}
		return tomcat;
	}

	public static void run() {
		try {
			work(DriverManager.getConnection(URL, "sa", ""));
			work(hikari().getConnection());
			work(tomcat().getConnection());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static void work(Connection c) throws SQLException {
		try {
			Statement st = c.createStatement();
			st.execute("create table if not exists item(id int primary key, name varchar(40))");
			st.close();
			// Merging on the key keeps repeated requests from failing on the primary key: row 1 is
			// rewritten each time.
			PreparedStatement ps = c.prepareStatement("merge into item key(id) values(?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "one");
			ps.executeUpdate();
			ps.close();
			st = c.createStatement();
			ResultSet rs = st.executeQuery("select id, name from item");
			while (rs.next())
				rs.getString(2);
			rs.close();
			try {
				st.executeQuery("select * from no_such_table");
			} catch (SQLException expected) {
			}
			st.close();
		} finally {
			// Closing in finally returns a pooled connection to its pool even when a step throws.
			c.close();
		}
	}
}

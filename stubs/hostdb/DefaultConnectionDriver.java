package hostdb;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

/**
 * Stand-in for the host database's server-side connection: a JDBC driver for
 * jdbc:default:connection: that opens H2 at the URL in system property georaster.db.url (default:
 * an in-memory database kept for the JVM), loads the coordinate-system catalog (catalog.sql) into
 * it once, and hands out an OracleConnection. Plain SQL goes to H2 unchanged; prepareCall, which
 * the project uses for PL/SQL blocks only, gives a PlsqlStatement.
 */
public class DefaultConnectionDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new DefaultConnectionDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:default:connection");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		final Connection h2 = DriverManager.getConnection(System.getProperty("georaster.db.url", "jdbc:h2:mem:georaster;DB_CLOSE_DELAY=-1"));
		loadCatalog(h2);
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { OracleConnection.class },
			(proxy, method, args) -> {
				if (method.getName().equals("prepareCall"))
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { OracleCallableStatement.class },
						new PlsqlStatement((String) args[0], h2));
				try {
					return method.invoke(h2, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

	private static synchronized void loadCatalog(Connection h2) throws SQLException {
		Statement st = h2.createStatement();
		ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'SDO_UNITS_OF_MEASURE'");
		rs.next();
		if (rs.getInt(1) == 0) {
			try (InputStream in = DefaultConnectionDriver.class.getResourceAsStream("catalog.sql")) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
					if (!sql.isBlank())
						st.execute(sql);
			} catch (IOException e) {
				throw new SQLException("catalog.sql cannot be read", e);
			}
		}
		st.close();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

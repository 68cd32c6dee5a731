package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the database maker's JDBC connection type; the host stand-in hands one out.
 */
public interface OracleConnection extends Connection {
}

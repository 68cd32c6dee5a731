package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.NUMBER;

/**
 * Stand-in for the database maker's JDBC callable statement type, with the members the project
 * calls beside java.sql.CallableStatement.
 */
public interface OracleCallableStatement extends CallableStatement {

	void setNUMBER(int index, NUMBER value) throws SQLException;

	void setARRAY(int index, ARRAY value) throws SQLException;

	ARRAY getARRAY(int index) throws SQLException;
}

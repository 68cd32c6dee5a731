package oracle.sql;

/**
 * Stand-in for the database maker's JDBC type Datum: the base of the in-memory SQL values below.
 */
public abstract class Datum {

	public double doubleValue() {
		throw new UnsupportedOperationException(getClass().getName() + " is not a number");
	}

	public int intValue() {
		return (int) doubleValue();
	}
}

package oracle.sql;

/**
 * Stand-in for the database maker's JDBC type NUMBER: an in-memory number.
 */
public class NUMBER extends Datum {

	private final double value;

	public NUMBER(int value) {
		this.value = value;
	}

	public NUMBER(double value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	public long longValue() {
		return (long) value;
	}

	public String stringValue() {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}

	public String toString() {
		return stringValue();
	}
}

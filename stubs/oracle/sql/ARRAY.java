package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Stand-in for the database maker's JDBC type ARRAY: a collection value held in memory.
 */
public class ARRAY extends Datum implements Array {

	private final ArrayDescriptor descriptor;
	private final Object[] elements;

	/**
	 * Ignores the connection and keeps the elements as given; the driver's ARRAY converts them to
	 * the descriptor's element type.
	 */
	public ARRAY(ArrayDescriptor descriptor, Connection conn, Object[] elements) {
		this.descriptor = descriptor;
		this.elements = elements.clone();
	}

	public String getBaseTypeName() {
		return descriptor == null ? null : descriptor.getName();
	}

	/**
	 * Always STRUCT here; the driver reports the element type.
	 */
	public int getBaseType() {
		return java.sql.Types.STRUCT;
	}

	public Object getArray() {
		return elements.clone();
	}

	public Object getArray(Map<String, Class<?>> map) {
		return getArray();
	}

	public Object getArray(long index, int count) {
		Object[] part = new Object[count];
		System.arraycopy(elements, (int) index - 1, part, 0, count);
		return part;
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map) {
		return getArray(index, count);
	}

	/** The elements as Datums: numbers become NUMBERs, nulls stay null. */
	public Datum[] getOracleArray() {
		Datum[] result = new Datum[elements.length];
		for (int i = 0; i < elements.length; i++) {
			Object e = elements[i];
			result[i] = e instanceof Number ? new NUMBER(((Number) e).doubleValue()) : (Datum) e;
		}
		return result;
	}

	public int length() {
		return elements.length;
	}

	public ResultSet getResultSet() {
		throw new UnsupportedOperationException();
	}

	public ResultSet getResultSet(Map<String, Class<?>> map) {
		throw new UnsupportedOperationException();
	}

	public ResultSet getResultSet(long index, int count) {
		throw new UnsupportedOperationException();
	}

	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) {
		throw new UnsupportedOperationException();
	}

	public void free() {
	}
}

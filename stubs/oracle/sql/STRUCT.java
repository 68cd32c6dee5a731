package oracle.sql;

import java.sql.Connection;
import java.sql.Struct;
import java.util.Map;

/**
 * Stand-in for the database maker's JDBC type STRUCT: an object value held in memory, its
 * attributes in order.
 */
public class STRUCT extends Datum implements Struct {

	private final StructDescriptor descriptor;
	private final Object[] attributes;

	public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) {
		this.descriptor = descriptor;
		this.attributes = attributes.clone();
	}

	public String getSQLTypeName() {
		return descriptor == null ? null : descriptor.getName();
	}

	public Object[] getAttributes() {
		return attributes.clone();
	}

	public Object[] getAttributes(Map<String, Class<?>> map) {
		return getAttributes();
	}

	/** The attributes as Datums: numbers become NUMBERs, nulls stay null. */
	public Datum[] getOracleAttributes() {
		Datum[] result = new Datum[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			Object a = attributes[i];
			result[i] = a instanceof Number ? new NUMBER(((Number) a).doubleValue()) : (Datum) a;
		}
		return result;
	}
}

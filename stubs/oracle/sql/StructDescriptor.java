package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for the database maker's JDBC type StructDescriptor: the name of an object type.
 */
public class StructDescriptor {

	private final String name;

	StructDescriptor(String name) {
		this.name = name;
	}

	public static StructDescriptor createDescriptor(String name, Connection conn) {
		return new StructDescriptor(name);
	}

	public String getName() {
		return name;
	}
}

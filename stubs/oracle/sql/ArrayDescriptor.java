package oracle.sql;

import java.sql.Connection;

/**
 * Stand-in for the database maker's JDBC type ArrayDescriptor: the name of a collection type.
 */
public class ArrayDescriptor {

	private final String name;

	public ArrayDescriptor(String name, Connection conn) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

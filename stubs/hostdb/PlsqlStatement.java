package hostdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Stand-in for the host database's PL/SQL engine: an OracleCallableStatement that serves the
 * blocks the project sends, told apart by the routine or catalog view they name, in Java from the
 * catalog tables in H2 (catalog.sql): mdsys.sdo_cs.find_srid, the unit conversion through
 * mdsys.sdo_cs.transform_to_base_unit, and the lookup of an SRID's definition in
 * mdsys.sdo_coord_ref_sys. Parameters are numbered as in the block.
 */
class PlsqlStatement implements InvocationHandler {

	private final String sql;
	private final Connection h2;
	private final Map<Integer, Object> in = new HashMap<Integer, Object>();
	private final Map<Integer, Object> out = new HashMap<Integer, Object>();

	PlsqlStatement(String sql, Connection h2) {
		this.sql = sql.toLowerCase();
		this.h2 = h2;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
		String name = method.getName();
		if (name.equals("execute")) {
			execute();
			return false;
		}
		if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
			in.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
		else if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
			Object v = out.get(args[0]);
			if (name.equals("getInt"))
				return v == null ? 0 : ((Number) v).intValue();
			if (name.equals("getDouble"))
				return v == null ? 0.0 : ((Number) v).doubleValue();
			return v;
		}
		return null;
	}

	private void execute() throws SQLException {
		if (sql.contains("sdo_cs.find_srid"))
			out.put(1, findSrid());
		else if (sql.contains("transform_to_base_unit")) {
			int base = unit(number(1).intValue())[2].intValue();
			double value = toBase(number(2).doubleValue(), number(3).intValue());
			out.put(4, base == 9102 ? toBase(value, 9102) : value);
		} else if (sql.contains("sdo_coord_ref_sys")) {
			List<Object[]> crs = crs(number(1).intValue());
			if (crs.isEmpty())
				throw new SQLException("ORA-01403: no data found");
			Object[] c = crs.get(0);
			for (int i = 2; i <= 11; i++)
				out.put(i, c[i - 1]);
			out.put(12, new ARRAY(new ArrayDescriptor("MDSYS.EPSG_PARAMS", h2), h2, params((Integer) c[6]).toArray()));
		} else
			throw new SQLException("PL/SQL block not served by the host stand-in: " + sql);
	}

	/** The first SRID, in order, whose definition agrees with every code and value given. */
	private Integer findSrid() throws SQLException {
		for (Object[] c : crs(null)) {
			boolean match = true;
			for (int i = 2; i <= 7; i++)
				match &= in.get(i) == null || c[i - 1] != null && number(i).intValue() == ((Number) c[i - 1]).intValue();
			String kind = (String) in.get(8);
			match &= kind == null || kind.isEmpty() || kind.equalsIgnoreCase((String) c[7]);
			for (int i = 9; i <= 11; i++)
				match &= in.get(i) == null || Math.abs(number(i).doubleValue() - (Double) c[i - 1]) <= 1e-6 * Math.abs((Double) c[i - 1]);
			if (match && in.get(12) != null)
				for (Datum d : ((ARRAY) in.get(12)).getOracleArray())
					match &= hasParam(params((Integer) c[6]), ((STRUCT) d).getOracleAttributes());
			if (match)
				return (Integer) c[0];
		}
		return null;
	}

	/** Whether the parameters hold the id with the value, both taken to base units (no unit: base units). */
	private boolean hasParam(List<STRUCT> params, Datum[] wanted) throws SQLException {
		double value = wanted[2] == null ? wanted[1].doubleValue() : toBase(wanted[1].doubleValue(), wanted[2].intValue());
		for (STRUCT p : params) {
			Datum[] a = p.getOracleAttributes();
			if (a[0].intValue() == wanted[0].intValue()
					&& Math.abs(toBase(a[1].doubleValue(), a[2].intValue()) - value) <= 1e-9 * Math.max(1, Math.abs(value)))
				return true;
		}
		return false;
	}

	/**
	 * Each CRS (one, or all by SRID): srid, geographic CRS, datum, ellipsoid, prime meridian,
	 * projection method, projection, kind ("PROJECTED", "GEOCENTRIC" or "" for geographic),
	 * semi-major axis, semi-minor axis, inverse flattening.
	 */
	private List<Object[]> crs(Integer srid) throws SQLException {
		PreparedStatement ps = h2.prepareStatement("SELECT c.SRID, g.SRID, d.DATUM_ID, d.ELLIPSOID_ID, d.PRIME_MERIDIAN_ID, "
			+ "o.COORD_OP_METHOD_ID, c.PROJECTION_CONV_ID, c.COORD_REF_SYS_KIND, e.SEMI_MAJOR_AXIS, e.SEMI_MINOR_AXIS, "
			+ "e.INV_FLATTENING FROM SDO_COORD_REF_SYS c JOIN SDO_COORD_REF_SYS g ON g.SRID = COALESCE(c.SOURCE_GEOG_SRID, c.SRID) "
			+ "JOIN SDO_DATUMS d ON d.DATUM_ID = g.DATUM_ID JOIN SDO_ELLIPSOIDS e ON e.ELLIPSOID_ID = d.ELLIPSOID_ID "
			+ "LEFT JOIN SDO_COORD_OPS o ON o.COORD_OP_ID = c.PROJECTION_CONV_ID WHERE ? IS NULL OR c.SRID = ? ORDER BY c.SRID");
		ps.setObject(1, srid);
		ps.setObject(2, srid);
		ResultSet rs = ps.executeQuery();
		List<Object[]> result = new ArrayList<Object[]>();
		while (rs.next()) {
			Object[] row = new Object[11];
			for (int i = 0; i < 11; i++)
				row[i] = rs.getObject(i + 1);
			String kind = (String) row[7];
			row[7] = kind.equals("PROJECTED") || kind.equals("GEOCENTRIC") ? kind : "";
			result.add(row);
		}
		ps.close();
		return result;
	}

	/** The parameters of the projection as MDSYS.EPSG_PARAM values (id, value, unit). */
	private List<STRUCT> params(Integer op) throws SQLException {
		List<STRUCT> result = new ArrayList<STRUCT>();
		PreparedStatement ps = h2.prepareStatement("SELECT PARAMETER_ID, PARAMETER_VALUE, UOM_ID FROM SDO_COORD_OP_PARAM_VALS WHERE COORD_OP_ID = ?");
		ps.setObject(1, op);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			result.add(new STRUCT(StructDescriptor.createDescriptor("MDSYS.EPSG_PARAM", h2), h2, new Object[] {
				new NUMBER(rs.getInt(1)), new NUMBER(rs.getDouble(2)), new NUMBER(rs.getInt(3)) }));
		ps.close();
		return result;
	}

	/** mdsys.sdo_cs.transform_to_base_unit: the value in the unit's base unit. */
	private double toBase(double value, int uom) throws SQLException {
		Number[] u = unit(uom);
		return value * u[0].doubleValue() / u[1].doubleValue();
	}

	/** factor_b, factor_c and target unit of the unit of measure. */
	private Number[] unit(int uom) throws SQLException {
		PreparedStatement ps = h2.prepareStatement("SELECT FACTOR_B, FACTOR_C, TARGET_UOM_ID FROM SDO_UNITS_OF_MEASURE WHERE UOM_ID = ?");
		ps.setInt(1, uom);
		ResultSet rs = ps.executeQuery();
		if (!rs.next())
			throw new SQLException("ORA-01403: no data found for unit " + uom);
		Number[] u = { rs.getDouble(1), rs.getDouble(2), rs.getInt(3) };
		ps.close();
		return u;
	}

	/** An input parameter as a number, whichever setter gave it. */
	private Number number(int index) {
		Object v = in.get(index);
		return v instanceof Datum ? (Number) Double.valueOf(((Datum) v).doubleValue()) : (Number) v;
	}
}

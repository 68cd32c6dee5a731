package oracle.spatial.georaster.util;

import java.sql.Array;
import java.sql.SQLException;

import oracle.spatial.georaster.GeorHistogram;
import oracle.sql.Datum;

/**
 * Conversions of SQL collections (of numbers, or of collections of numbers) to Java arrays. A
 * null collection gives null.
 */
public class GeorUtil {

	/** A collection of number collections to double[][]; a null inner collection stays null. */
	public static double[][] getArraysetToDouble(Array array) throws SQLException {
		if (array == null)
			return null;
		Object[] elements = (Object[]) array.getArray();
		double[][] result = new double[elements.length][];
		for (int i = 0; i < elements.length; i++)
			result[i] = getArrayToDouble((Array) elements[i]);
		return result;
	}

	/** A collection of count collections to one histogram each. */
	public static GeorHistogram[] getArrayToHist(Array array) throws SQLException {
		double[][] counts = getArraysetToDouble(array);
		if (counts == null)
			return null;
		GeorHistogram[] result = new GeorHistogram[counts.length];
		for (int i = 0; i < counts.length; i++)
			result[i] = counts[i] == null ? null : new GeorHistogram(counts[i]);
		return result;
	}

	public static double[] getArrayToDouble(Array array) throws SQLException {
		Double[] values = getArrayToDoubleD(array);
		if (values == null)
			return null;
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i] == null ? 0 : values[i];
		return result;
	}

	public static int[] getArrayToInt(Array array) throws SQLException {
		double[] values = getArrayToDouble(array);
		if (values == null)
			return null;
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (int) values[i];
		return result;
	}

	/** Numbers to Doubles, nulls kept. */
	public static Double[] getArrayToDoubleD(Array array) throws SQLException {
		if (array == null)
			return null;
		Object[] elements = (Object[]) array.getArray();
		Double[] result = new Double[elements.length];
		for (int i = 0; i < elements.length; i++)
			if (elements[i] != null)
				result[i] = elements[i] instanceof Datum ? ((Datum) elements[i]).doubleValue()
					: ((Number) elements[i]).doubleValue();
		return result;
	}
}

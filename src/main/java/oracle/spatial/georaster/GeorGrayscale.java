package oracle.spatial.georaster;

import java.util.HashMap;
import java.util.Map;

/**
 * A grayscale: cell values to grey levels (0 to 255).
 */
public class GeorGrayscale {

	private final Map<Double, Integer> entries = new HashMap<Double, Integer>();

	public void setGrayscale(double[] values, int[] grays) {
		entries.clear();
		for (int i = 0; i < values.length; i++)
			entries.put(values[i], grays[i]);
	}

	/** The grey of the value; a value not in the grayscale is black. */
	public int getGray(double value) {
		Integer gray = entries.get(value);
		return gray == null ? 0 : gray;
	}
}

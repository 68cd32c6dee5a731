package oracle.spatial.georaster;

import java.util.HashMap;
import java.util.Map;

/**
 * A colormap: cell values to red, green, blue and alpha (0 to 255; a null alpha is opaque).
 */
public class GeorColormap {

	private final Map<Double, int[]> entries = new HashMap<Double, int[]>();

	public void setColormapEntries(double[] values, int[] red, int[] green, int[] blue, Double[] alpha) {
		entries.clear();
		for (int i = 0; i < values.length; i++)
			entries.put(values[i], new int[] { red[i], green[i], blue[i], alpha[i] == null ? 255 : alpha[i].intValue() });
	}

	/** The {red, green, blue, alpha} of the value; a value not in the map is transparent black. */
	public int[] getColor(double value) {
		int[] color = entries.get(value);
		return color == null ? new int[4] : color;
	}

	/** Whether an entry is less than opaque. */
	public boolean hasAlpha() {
		for (int[] color : entries.values())
			if (color[3] < 255)
				return true;
		return false;
	}
}

package oracle.spatial.georaster;

import java.awt.image.IndexColorModel;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A colormap: cell values to red, green, blue and alpha (0 to 255; a null alpha is opaque).
 * An image's palette is kept with the raster object as its colormap, in the metadata.
 */
public class GeorColormap {

	private static final String[] COLORS = { "red", "green", "blue", "alpha" };

	private final TreeMap<Double, int[]> entries = new TreeMap<Double, int[]>();

	public GeorColormap() {
	}

	/** The colormap of an image palette: each index to its colour. */
	public GeorColormap(IndexColorModel palette) {
		for (int i = 0; i < palette.getMapSize(); i++)
			entries.put((double) i, new int[] { palette.getRed(i), palette.getGreen(i), palette.getBlue(i), palette.getAlpha(i) });
	}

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

	/**
	 * The palette of the entries, indexed by their values: 256 colours (65536 past 255), as image
	 * writers take a byte image; an index not in the map is opaque black.
	 */
	public IndexColorModel getIndexColorModel() {
		int size = entries.lastKey() < 256 ? 256 : 65536;
		byte[][] colors = new byte[4][size];
		Arrays.fill(colors[3], (byte) 255);
		for (Map.Entry<Double, int[]> e : entries.entrySet())
			for (int k = 0; k < 4; k++)
				colors[k][e.getKey().intValue()] = (byte) e.getValue()[k];
		return new IndexColorModel(size == 256 ? 8 : 16, size, colors[0], colors[1], colors[2], colors[3]);
	}

	void write(StringBuilder sb) {
		sb.append("<colorMap>");
		for (Map.Entry<Double, int[]> e : entries.entrySet()) {
			sb.append("<cell value=\"").append(e.getKey()).append('"');
			for (int k = 0; k < 4; k++)
				sb.append(' ').append(COLORS[k]).append("=\"").append(e.getValue()[k]).append('"');
			sb.append("/>");
		}
		sb.append("</colorMap>");
	}

	static GeorColormap read(Element e) {
		GeorColormap colormap = new GeorColormap();
		NodeList cells = e.getElementsByTagName("cell");
		for (int i = 0; i < cells.getLength(); i++) {
			Element cell = (Element) cells.item(i);
			int[] color = new int[4];
			for (int k = 0; k < 4; k++)
				color[k] = Integer.parseInt(cell.getAttribute(COLORS[k]));
			colormap.entries.put(Double.valueOf(cell.getAttribute("value")), color);
		}
		return colormap;
	}
}

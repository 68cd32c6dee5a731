package org.libtiff.jai.codec;

import java.lang.reflect.Array;

/**
 * Stand-in for the GeoTIFF plugin's XTIFFField: a tag or geokey with its TIFF type and values
 * (a char[] for SHORT, a double[] for DOUBLE).
 */
public class XTIFFField {

	public static final int TIFF_SHORT = 3;
	public static final int TIFF_DOUBLE = 12;

	private final int tag, type;
	private final Object values;

	public XTIFFField(int tag, int type, Object values) {
		this.tag = tag;
		this.type = type;
		this.values = values;
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return Array.getLength(values);
	}

	public int getAsInt(int index) {
		return (int) Array.getDouble(values, index);
	}

	public double getAsDouble(int index) {
		return Array.getDouble(values, index);
	}
}

package org.geotiff.image.jai;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

import org.libtiff.jai.codec.XTIFFDirectory;
import org.libtiff.jai.codec.XTIFFField;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Stand-in for the GeoTIFF plugin's GeoTIFFDirectory: the GeoTIFF tags ModelPixelScale (33550),
 * ModelTiepoint (33922), ModelTransformation (34264), GeoKeyDirectory (34735) and
 * GeoDoubleParams (34736) of a TIFF directory, with the geokeys decoded. A geokey added with no
 * value is left out.
 */
public class GeoTIFFDirectory extends XTIFFDirectory {

	private static final int PIXEL_SCALE = 33550, TIEPOINT = 33922, TRANSFORMATION = 34264, KEY_DIRECTORY = 34735,
		DOUBLE_PARAMS = 34736;

	private final Map<Integer, XTIFFField> geoKeys = new TreeMap<Integer, XTIFFField>();

	public GeoTIFFDirectory() {
	}

	GeoTIFFDirectory(SeekableStream stream, int index) throws IOException {
		super(stream, index);
		TIFFField dir = fields.get(KEY_DIRECTORY);
		for (int k = 1; dir != null && k <= dir.getAsInt(3); k++) {
			int key = dir.getAsInt(4 * k), location = dir.getAsInt(4 * k + 1), count = dir.getAsInt(4 * k + 2), value = dir.getAsInt(4 * k + 3);
			// Only keys held in the directory itself or in GeoDoubleParams are read here; keys
			// stored in GeoAsciiParams are skipped and never reach geoKeys, whereas the GeoTIFF
			// format defines them and the plugin reads them as text.
			if (location == 0)
				geoKeys.put(key, new XTIFFField(key, XTIFFField.TIFF_SHORT, new char[] { (char) value }));
			else if (location == DOUBLE_PARAMS) {
				double[] values = new double[count];
				for (int i = 0; i < count; i++)
					values[i] = fields.get(DOUBLE_PARAMS).getAsDouble(value + i);
				geoKeys.put(key, new XTIFFField(key, XTIFFField.TIFF_DOUBLE, values));
			}
		}
	}

	public void setTransformationMatrix(double[] matrix) {
		fields.put(TRANSFORMATION, doubles(TRANSFORMATION, matrix));
	}

	public double[] getTransformationMatrix() {
		return doubles(TRANSFORMATION);
	}

	public double[] getPixelScale() {
		return doubles(PIXEL_SCALE);
	}

	public double[] getTiepoints() {
		return doubles(TIEPOINT);
	}

	public void addGeoKey(int key, int type, int count, Object value) {
		if (Array.getLength(value) > 0)
			geoKeys.put(key, new XTIFFField(key, type, value));
	}

	public XTIFFField[] getGeoKeys() {
		return geoKeys.values().toArray(new XTIFFField[0]);
	}

	public XTIFFField getGeoKey(int key) {
		return geoKeys.get(key);
	}

	/** Encodes the geokeys into GeoKeyDirectory and GeoDoubleParams, then writes the image. */
	public void writeImage(RenderedImage image, OutputStream out) throws IOException {
		char[] dir = new char[4 * (geoKeys.size() + 1)];
		dir[0] = 1;
		dir[1] = 1;
		dir[3] = (char) geoKeys.size();
		List<Double> params = new ArrayList<Double>();
		int k = 1;
		for (XTIFFField key : geoKeys.values()) {
			dir[4 * k] = (char) key.getTag();
			dir[4 * k + 2] = (char) key.getCount();
			if (key.getType() == XTIFFField.TIFF_DOUBLE) {
				dir[4 * k + 1] = DOUBLE_PARAMS;
				dir[4 * k + 3] = (char) params.size();
				for (int i = 0; i < key.getCount(); i++)
					params.add(key.getAsDouble(i));
			} else
				dir[4 * k + 3] = (char) key.getAsInt(0);
			k++;
		}
		fields.put(KEY_DIRECTORY, new TIFFField(new TIFFTag("GeoKeyDirectory", KEY_DIRECTORY, 1 << TIFFTag.TIFF_SHORT),
			TIFFTag.TIFF_SHORT, dir.length, dir));
		double[] values = new double[params.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = params.get(i);
		if (values.length > 0)
			fields.put(DOUBLE_PARAMS, doubles(DOUBLE_PARAMS, values));
		super.writeImage(image, out);
	}

	private static TIFFField doubles(int tag, double[] values) {
		return new TIFFField(new TIFFTag("GeoTIFF" + tag, tag, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, values.length, values);
	}

	private double[] doubles(int tag) {
		TIFFField field = fields.get(tag);
		return field == null ? null : field.getAsDoubles();
	}
}

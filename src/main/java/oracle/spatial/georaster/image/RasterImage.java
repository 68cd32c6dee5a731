/*
 * Turns a raster's raw cell bytes into an AWT image. The constructor reads the whole BLOB into
 * memory, and the setters choose alpha, nodata mappings, colormap or grayscale and a processing
 * method, while setBandStatistics supplies each band's min, max, mean, stddev and histogram.
 * getRenderedImage then reads each pixel's cells through cell, which turns band, row and column
 * into a cell index for the interleaving. It converts them to 0 to 255 channels by colormap,
 * grayscale, terrainRGB or display, applies the nodata mappings last, and writes the pixel.
 */
package oracle.spatial.georaster.image;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.compress.Compressor;
import oracle.sql.BLOB;

/**
 * Renders raw cells held in a BLOB (any cell depth, interleaved BSQ, BIL or BIP) to an 8-bit
 * image: one band grey, three bands RGB, the second or fourth band alpha when asked; through a
 * colormap or a grayscale; with nodata mappings and one processing method (1 stretch,
 * 3 piecewisestretch, 4 normalize, 5 equalize, 6 terrainRGB) over the statistics given.
 */
public class RasterImage {

	private final ByteBuffer cells;
	private final int height, width, bands;
	private final String cellDepth, interleaving;
	private boolean hasAlpha = false;
	/**
	 * Holds GeoRasterImage.NodataMapping objects; getRenderedImage casts every element to that
	 * type.
	 */
	private Vector nodataMappings = new Vector();
	private int processing = 0;
	/**
	 * Indexed 0 red, 1 green, 2 blue; each entry is {min, max, mean, stddev} and stays null until
	 * setBandStatistics fills it, which display needs for any processing method other than 0.
	 */
	private final double[][] statistics = new double[3][];
	private final GeorHistogram[] histograms = new GeorHistogram[3];
	private GeorColormap colormap;
	private GeorGrayscale grayscale;

	public RasterImage(BLOB blob, int height, int width, int bands, String cellDepth, String interleaving) throws SQLException {
		// The whole BLOB is copied into memory, and its length is cast to int, so it must fit in
		// an int.
		this.cells = ByteBuffer.wrap(blob.getBytes(1, (int) blob.length()));
		this.height = height;
		this.width = width;
		this.bands = bands;
		this.cellDepth = cellDepth;
		// Upper-cased so cell can compare against BSQ and BIL whatever case the caller gave.
		this.interleaving = interleaving.toUpperCase();
	}

	public void setHasAlpha(boolean hasAlpha) {
		this.hasAlpha = hasAlpha;
	}

	public void setNodataMappings(Vector mappings) {
		nodataMappings = mappings;
	}

	public void setImageProcessing(int method) {
		processing = method;
	}

	public void setColormap(GeorColormap colormap) {
		this.colormap = colormap;
	}

	public void setGrayscale(GeorGrayscale grayscale) {
		this.grayscale = grayscale;
	}

	/** band is "red", "green" or "blue" (red for a grey image). */
	public void setBandStatistics(String band, double min, double max, double mean, double stddev, GeorHistogram histogram) {
		// Any name other than red or green, case ignored, lands in slot 2.
		int k = band.equalsIgnoreCase("red") ? 0 : band.equalsIgnoreCase("green") ? 1 : 2;
		statistics[k] = new double[] { min, max, mean, stddev };
		histograms[k] = histogram;
	}

	public RenderedImage getRenderedImage(boolean unused) throws GeoRasterException {
		// Two bands count as one colour band, the second then being reachable as alpha through
		// bands - 1.
		int colorBands = bands >= 3 ? 3 : 1;
		boolean alpha = hasAlpha || colormap != null && colormap.hasAlpha();
		for (Object m : nodataMappings)
			alpha |= ((GeoRasterImage.NodataMapping) m).transparent;
		// A byte grey image is used only when no pixel can need alpha or colour; terrainRGB always
		// takes an RGB image.
		boolean grey = !alpha && colorBands == 1 && colormap == null && processing != 6;
		BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB
			: grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		// Cells available = bytes × 8 / bytes taken by 8 cells; checked before the loop so a short
		// buffer fails at once rather than part-way through.
		if ((long) width * height * bands > (long) cells.capacity() * 8 / Compressor.getByteCount(cellDepth, 8))
			throw new GeoRasterException("The source holds fewer cells than the image size.");
		int[] rgba = new int[4];
		for (int r = 0; r < height; r++)
			for (int c = 0; c < width; c++) {
				double first = cell(0, r, c);
				rgba[3] = hasAlpha ? clamp(cell(bands - 1, r, c)) : 255;
				if (colormap != null)
					rgba = colormap.getColor(first).clone();
				else if (grayscale != null)
					rgba[0] = rgba[1] = rgba[2] = grayscale.getGray(first);
				else if (processing == 6) {
					// Example: a cell of 0 gives n = 100000 = 0x0186A0, so red 1, green 134, blue
					// 160.
					long n = Math.round((first + 10000) * 10);
					rgba[0] = (int) (n >> 16) & 0xff;
					rgba[1] = (int) (n >> 8) & 0xff;
					rgba[2] = (int) n & 0xff;
				} else
					for (int k = 0; k < 3; k++)
						rgba[k] = display(cell(k < colorBands ? k : 0, r, c), k < colorBands ? k : 0);
				// Nodata mappings run after the colour step so they override it, tested against
				// each colour band's raw value; when several mappings match, the last one decides
				// the value, and any transparent one clears alpha.
				for (int k = 0; k < colorBands; k++) {
					double v = cell(k, r, c);
					for (Object o : nodataMappings) {
						GeoRasterImage.NodataMapping m = (GeoRasterImage.NodataMapping) o;
						if (m.matches(v)) {
							// A single band sets all three channels; with three bands only the
							// matching band's own channel changes.
							if (m.value != null)
								for (int j = colorBands == 1 ? 0 : k; j <= (colorBands == 1 ? 2 : k); j++)
									rgba[j] = clamp(m.value);
							if (m.transparent)
								rgba[3] = 0;
						}
					}
				}
				// A grey image stores the red channel as its one sample; the other types take
				// packed ARGB, the alpha byte being ignored by TYPE_INT_RGB.
				if (grey)
					image.getRaster().setSample(c, r, 0, rgba[0]);
				else
					image.setRGB(c, r, (rgba[3] << 24) | (rgba[0] << 16) | (rgba[1] << 8) | rgba[2]);
			}
		return image;
	}

	private double cell(int b, int r, int c) throws GeoRasterException {
		// Example with width 4, height 3, 3 bands, and band 1, row 2, column 1: BSQ gives 21, BIL
		// 29, and any other interleaving, taken as BIP, 28.
		long index = interleaving.equals("BSQ") ? ((long) b * height + r) * width + c
			: interleaving.equals("BIL") ? ((long) r * bands + b) * width + c : ((long) r * width + c) * bands + b;
		return Compressor.getCell(cells, cellDepth, index);
	}

	/** The display value (0 to 255) of a cell of color band k under the processing method. */
	private int display(double v, int k) {
		// Method 0 shows the raw value, so it needs no statistics.
		if (processing == 0)
			return clamp(v);
		double min = statistics[k][0], max = statistics[k][1], mean = statistics[k][2], std = statistics[k][3];
		switch (processing) {
			case 3:
				// Example: min 0, max 1000, mean 500, std 100 give lo 300 and hi 700; values below
				// lo map to 0 to 25, between to 25 to 230 (500 becomes 128), above to 230 to 255.
				double lo = Math.max(min, mean - 2 * std), hi = Math.min(max, mean + 2 * std);
				if (v < lo)
					return clamp(lo > min ? (v - min) / (lo - min) * 25 : 0);
				if (v > hi)
					return clamp(max > hi ? 230 + (v - hi) / (max - hi) * 25 : 255);
				return clamp(hi > lo ? 25 + (v - lo) / (hi - lo) * 205 : 128);
			case 4:
				// Each standard deviation moves 42.5 levels, so mean ± 3 std spans 0 to 255; v =
				// mean + std gives 170.
				return clamp(std > 0 ? 127.5 + (v - mean) / std * 42.5 : 127.5);
			case 5:
				// Without a histogram this case falls through to the linear stretch below.
				if (histograms[k] != null)
					return clamp(255 * histograms[k].cumulative(v, min, max));
			// Method 1 and any unknown method: a linear min-to-max stretch, e.g. 250 in 0 to 1000
			// gives 64; a flat band shows 0.
			default:
				return clamp(max > min ? (v - min) / (max - min) * 255 : 0);
		}
	}

	private static int clamp(double v) {
		// Rounds, then limits to 0 to 255; NaN rounds to 0.
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}
}

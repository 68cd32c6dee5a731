/*
 * Runs GeoRasterAdapter's export entry points on cells held in in-memory BLOBs, decodes the image
 * each one writes into dest[0], and checks single pixels. exportFromDB_0 takes rows, columns,
 * bands, cell type and interleaving, exportFromDB_1 takes a colormap, and exportFromDB_2 takes a
 * grayscale table. Each returns "NONE" on success or code;message on failure.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

public class RenderTest {

	/**
	 * Nested with numbers, this gives one inner array per band, for example per-band statistics.
	 */
	static ARRAY array(Object... elements) {
		return new ARRAY(new ArrayDescriptor("SDO_NUMBER_ARRAY", null), null, elements);
	}

	static ARRAY numbers(double... values) {
		Object[] elements = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			elements[i] = new NUMBER(values[i]);
		return array(elements);
	}

	static BufferedImage render(BLOB dest) throws Exception {
		return ImageIO.read(dest.getBinaryStream());
	}

	@Test
	public void sixteenBitBandStretchedByItsStatisticsAndGreyWithAlpha() throws Exception {
		ByteBuffer cells = ByteBuffer.allocate(2 * 3 * 2);
		for (int i = 0; i < 6; i++)
			cells.putShort((short) (1000 + 200 * i));
		BLOB dest = new BLOB();
		// The range 1000..1000 in the 9th argument makes cell 1000 transparent, and stretch maps
		// the statistics' first two values, 1000..2000, onto 0..255. Cell 1200 at (1,0) gives
		// (1200-1000)/1000*255 = 51 = 0x33, and cell 2000 at (2,1) gives 255.
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_0(new BLOB(cells.array()), 2, 3, 1, "16BIT_U", "BSQ", new BLOB[] { dest }, "png",
			array(numbers(1000, 1000, 0, 1)), "stretch", array(numbers(1000, 2000, 1500, 300)), null));
		BufferedImage image = render(dest);
		assertEquals(0, image.getRGB(0, 0) >>> 24);
		assertEquals(0xff333333, image.getRGB(1, 0));
		assertEquals(0xffffffff, image.getRGB(2, 1));
		// a grey band and an alpha band
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_0(new BLOB(new byte[] { 10, (byte) 255, 20, (byte) 128 }), 1, 2, 2, "8BIT_U", "BIP",
			new BLOB[] { dest }, "png", null, null, null, null));
		image = render(dest);
		// BIP stores pixel by pixel: (10, 255) is grey 10 fully opaque, and (20, 128) is grey 20
		// at alpha 0x80.
		assertEquals(0xff0a0a0a, image.getRGB(0, 0));
		assertEquals(0x80141414, image.getRGB(1, 0));
	}

	@Test
	public void threeBandsInEachInterleavingGiveTheSameRGBImage() throws Exception {
		// cell of band b at row r, column c: 10 * b + 3 * r + c, two rows of two columns
		String[] interleavings = { "BSQ", "BIL", "BIP" };
		for (int k = 0; k < 3; k++)
			for (boolean sixteen : new boolean[] { false, true }) {
				ByteBuffer cells = ByteBuffer.allocate(12 * (sixteen ? 2 : 1));
				for (int b = 0; b < 3; b++)
					for (int r = 0; r < 2; r++)
						for (int c = 0; c < 2; c++) {
							// This is where cell (b, r, c) lies in each layout. BSQ keeps each
							// band whole, BIL stores a row of every band in turn, and BIP keeps a
							// pixel's three bands together.
							int index = k == 0 ? (b * 2 + r) * 2 + c : k == 1 ? (r * 3 + b) * 2 + c : (r * 2 + c) * 3 + b;
							if (sixteen)
								cells.putShort(index * 2, (short) (1000 * (10 * b + 3 * r + c)));
							else
								cells.put(index, (byte) (10 * b + 3 * r + c));
						}
				BLOB dest = new BLOB();
				// With 0..255000 as each band's range, stretch undoes the factor 1000, so both
				// cell types should give the same pixels; for example, 14000 maps to 14.
				ARRAY stats = sixteen ? array(numbers(0, 255000, 0, 1), numbers(0, 255000, 0, 1), numbers(0, 255000, 0, 1)) : null;
				assertEquals("NONE", GeoRasterAdapter.exportFromDB_0(new BLOB(cells.array()), 2, 2, 3, sixteen ? "16BIT_U" : "8BIT_U",
					interleavings[k], new BLOB[] { dest }, "png", null, sixteen ? "stretch" : null, stats, null));
				BufferedImage image = render(dest);
				// Pixel (0,0) has bands 0, 10, 20 and pixel (1,1) has 4, 14, 24, read as red,
				// green and blue.
				assertEquals(10 << 8 | 20, image.getRGB(0, 0) & 0xffffff, interleavings[k]);
				assertEquals(4 << 16 | 14 << 8 | 24, image.getRGB(1, 1) & 0xffffff, interleavings[k]);
			}
	}

	@Test
	public void bandThroughAColormapAndAGrayscale() throws Exception {
		BLOB cells = new BLOB(new byte[] { 0, 1, 2, 1 });
		BLOB dest = new BLOB();
		// The attributes are the mapped values, then red, green, blue and alpha for each. Value 1
		// is opaque red, value 2 is (0, 128, 255) at alpha 128, and value 0, absent from the map,
		// comes out transparent.
		STRUCT colormap = new STRUCT(null, null, new Object[] { numbers(1, 2), numbers(255, 0), numbers(0, 128), numbers(0, 255), numbers(255, 128) });
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_1(cells, 2, 2, "8BIT_U", new BLOB[] { dest }, "png", colormap));
		BufferedImage image = render(dest);
		assertEquals(0, image.getRGB(0, 0) >>> 24);
		assertEquals(0xffff0000, image.getRGB(1, 0));
		assertEquals(0x800080ff, image.getRGB(0, 1));
		// an opaque colormap needs no alpha: JPEG takes it
		STRUCT opaque = new STRUCT(null, null, new Object[] { numbers(1, 2), numbers(255, 0), numbers(0, 128), numbers(0, 255), numbers(255, 255) });
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_1(cells, 2, 2, "8BIT_U", new BLOB[] { dest }, "jpeg", opaque));
		assertEquals(2, render(dest).getWidth());
		// Pairs of value and grey level: 0 to 10, 1 to 100, 2 to 200; (0,1) is the third cell,
		// value 2.
		STRUCT grayscale = new STRUCT(null, null, new Object[] { numbers(0, 1, 2), numbers(10, 100, 200) });
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_2(cells, 2, 2, "8BIT_U", new BLOB[] { dest }, "png", grayscale));
		image = render(dest);
		assertEquals(10, image.getRaster().getSample(0, 0, 0));
		assertEquals(200, image.getRaster().getSample(0, 1, 0));
	}

	@Test
	public void terrainRGBOfKnownElevationsAndATransparentNodataValue() throws Exception {
		ByteBuffer cells = ByteBuffer.allocate(4 * 3);
		cells.putFloat(0).putFloat(1234.5f).putFloat(-9999);
		BLOB dest = new BLOB();
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_0(new BLOB(cells.array()), 1, 3, 1, "32BIT_REAL", "BSQ", new BLOB[] { dest }, "png",
			array(numbers(-9999, -9999, 0, 1)), "terrainRGB", null, null));
		BufferedImage image = render(dest);
		for (int x = 0; x < 2; x++) {
			int rgb = image.getRGB(x, 0);
			// The elevation is decoded as -10000 + (R*65536 + G*256 + B) * 0.1. For example,
			// 1234.5 is 112345 tenths above -10000, giving R 1, G 182, B 217.
			assertEquals(x == 0 ? 0 : 1234.5, -10000 + (rgb >> 16 & 0xff) * 6553.6 + (rgb >> 8 & 0xff) * 25.6 + (rgb & 0xff) * 0.1, 1e-6);
		}
		// -9999 lies in the nodata range, so its pixel is transparent while elevations stay
		// opaque.
		assertEquals(0, image.getRGB(2, 0) >>> 24);
		assertEquals(255, image.getRGB(1, 0) >>> 24);
	}

	@Test
	public void emptySourceGivesABlankImageOfTheSize() throws Exception {
		BLOB dest = new BLOB();
		// Rows come before columns: 5 rows of 7 columns give an image 7 wide and 5 high.
		assertEquals("NONE", GeoRasterAdapter.exportFromDB_0(new BLOB(), 5, 7, 1, "8BIT_U", "BSQ", new BLOB[] { dest }, "png", null, null, null, null));
		assertEquals(7, render(dest).getWidth());
		assertEquals(5, render(dest).getHeight());
	}

	@Test
	public void renderingErrors() throws Exception {
		BLOB cells = new BLOB(new byte[] { 1, 2, 3, 4 });
		BLOB[] dest = { new BLOB() };
		// normalize needs statistics, and they are null here.
		assertEquals("-13463;Cannot process image without providing statistics.",
			GeoRasterAdapter.exportFromDB_0(cells, 2, 2, 1, "8BIT_U", "BSQ", dest, "png", null, "normalize", null, null));
		assertEquals("-13463;Invalid processing method sharpen",
			GeoRasterAdapter.exportFromDB_0(cells, 2, 2, 1, "8BIT_U", "BSQ", dest, "png", null, "sharpen", null, null));
		// The histogram array has two entries for a source of one band.
		assertEquals("-13463;Invalid number of bands of histogram specified.", GeoRasterAdapter.exportFromDB_0(cells, 2, 2, 1, "8BIT_U", "BSQ", dest,
			"png", null, "equalize", array(numbers(1, 4, 2, 1)), array(numbers(1, 1), numbers(2, 2))));
		// A colormap with four attributes is rejected; the valid ones above have five.
		assertEquals("-13463;Invalid colormap specified.",
			GeoRasterAdapter.exportFromDB_1(cells, 2, 2, "8BIT_U", dest, "png", new STRUCT(null, null, new Object[4])));
		// 3 rows by 2 columns need 6 cells, but the source holds 4.
		assertEquals("-13463;The source holds fewer cells than the image size.",
			GeoRasterAdapter.exportFromDB_2(cells, 3, 2, "8BIT_U", dest, "png", new STRUCT(null, null, new Object[] { numbers(1), numbers(1) })));
	}
}

/*
 * Imports GeoTIFF files built by geoTiff, with chosen tiepoints, an optional pixel scale and
 * chosen geokeys, and checks the SRID and world-file values stored in the raster metadata. It also
 * exports objects as GeoTIFF to a file or a BLOB and imports them back, checking that the same
 * georeferencing returns. worldFile reads the stored model as world-file values at cell (0,0) and
 * is the common yardstick for these checks.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;

import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

import org.geotiff.image.jai.GeoTIFFDirectory;
import org.geotiff.image.jai.GeoTIFFFactory;
import org.junit.jupiter.api.Test;

import com.sun.media.jai.codec.FileSeekableStream;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.BLOB;
import oracle.sql.STRUCT;

public class GeoTiffTest {

	/**
	 * A single tiepoint places raster point (0,0,0) at model point (500000, 4100000, 0).
	 */
	static final double[] ORIGIN = { 0, 0, 0, 500000, 4100000, 0 };

	/** A GeoTIFF file of the image with the tiepoints, pixel scale 30 when there is one, and the short geokeys given as pairs. */
	static String geoTiff(BufferedImage image, double[] tiepoints, int... keys) throws Exception {
		// The anonymous subclass's instance initializer puts the tags straight into the inherited
		// fields map. The 30, 30, 0 pixel scale is added only when there is a single six-value
		// tiepoint.
		GeoTIFFDirectory dir = new GeoTIFFDirectory() {
			{
				if (tiepoints.length == 6)
					fields.put(33550, new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
						TIFFTag.TIFF_DOUBLE, 3, new double[] { 30, 30, 0 }));
				fields.put(33922, new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
					TIFFTag.TIFF_DOUBLE, tiepoints.length, tiepoints));
			}
		};
		// Each key and value pair becomes one geokey of TIFF type 3 with count 1, so keys must
		// have an even length.
		for (int i = 0; i < keys.length; i += 2)
			dir.addGeoKey(keys[i], 3, 1, new char[] { (char) keys[i + 1] });
		String path = RasterTestSupport.file(".tif", null);
		// The stream is closed even when writeImage fails.
		try (OutputStream out = new FileOutputStream(path)) {
			dir.writeImage(image, out);
		}
		return path;
	}

	static double[] worldFile(STRUCT geor) throws Exception {
		return new GeoRasterSRSAdapter().getSRS(new JGeoRaster(geor)).calcSRS(0, 0);
	}

	/**
	 * The world-file origin is the centre of the first 30-unit cell: 500000 + 15 = 500015 and
	 * 4100000 − 15 = 4099985.
	 */
	static final double[] UTM = { 30, 0, 0, -30, 500015, 4099985 };

	@Test
	public void projectedGeoTiffImportsWithItsSridAndExportsBackTheSame() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(4, 3);
		STRUCT geor = GeoRasterAdapter.loadFromFile("GEOTIFF", geoTiff(image, ORIGIN, 1024, 1, 1025, 1, 3072, 32610), null, null, null,
			RasterTestSupport.newRaster(conn), conn);
		assertEquals(32610, RasterTestSupport.meta(geor).getSpatialReferenceInfo().getModelSRID());
		assertArrayEquals(UTM, worldFile(geor), 1e-6);
		// With no block size, the whole image is stored in one block.
		assertEquals(1, RasterTestSupport.blockCount(conn, geor));

		// exported without ProjectedCSTypeGeoKey, the SRID comes back through find_srid
		String out = RasterTestSupport.file(".tif", null);
		GeoRasterAdapter.exportFromDB("GEOTIFF", out, null, null, null, geor, conn);
		// with the units of its parameters, metre and radian
		GeoTIFFDirectory written = new GeoTIFFFactory().createDirectory(new FileSeekableStream(new File(out)), 0);
		assertEquals(9001, written.getGeoKey(3076).getAsInt(0));
		assertEquals(9101, written.getGeoKey(2054).getAsInt(0));
		// Read back as plain TIFF with geotiff=true, the exported file must give the same SRID and
		// model.
		STRUCT back = GeoRasterAdapter.loadFromFile("TIFF", out, null, null, "geotiff=true", RasterTestSupport.newRaster(conn), conn);
		assertEquals(32610, RasterTestSupport.meta(back).getSpatialReferenceInfo().getModelSRID());
		assertArrayEquals(UTM, worldFile(back), 1e-6);
		ExportTest.assertCells(image, 0, 0, javax.imageio.ImageIO.read(new java.io.File(out)).getRaster(), new int[] { 0, 1, 2 });

		BLOB blob = new BLOB();
		// The crop (1,1,2,3) starts one cell down and one cell across, so the origin moves 30 each
		// way: 500045 and 4099955.
		assertEquals("NONE", GeoRasterAdapter.exportFromDB("GEOTIFF", new BLOB[] { blob }, null, null, "cropArea=(1,1,2,3)", geor));
		STRUCT[] fromBlob = { RasterTestSupport.newRaster(conn) };
		assertEquals("NONE", GeoRasterAdapter.loadFromBlob("GEOTIFF", blob, null, fromBlob));
		GeoRasterAdapter.serverside = false;
		assertEquals(32610, RasterTestSupport.meta(fromBlob[0]).getSpatialReferenceInfo().getModelSRID());
		assertArrayEquals(new double[] { 30, 0, 0, -30, 500045, 4099955 }, worldFile(fromBlob[0]), 1e-6);
	}

	@Test
	public void georeferencingOnlyIntoAnObjectThatHasCells() throws Exception {
		Connection conn = RasterTestSupport.connect();
		STRUCT geor = ExportTest.imported(conn, ImportTest.rgb(7, 5), null);
		// With raster=false only the georeferencing is taken from the 2 by 2 file; the object
		// keeps its cells, including 7 columns in dimension 1.
		geor = GeoRasterAdapter.loadFromFile("GEOTIFF", geoTiff(ImportTest.rgb(2, 2), ORIGIN, 1025, 1, 3072, 32610), null, null, "raster=false", geor, conn);
		assertEquals(32610, RasterTestSupport.meta(geor).getSpatialReferenceInfo().getModelSRID());
		assertArrayEquals(UTM, worldFile(geor), 1e-6);
		assertEquals(7L, RasterTestSupport.meta(geor).getRasterInfo().getDimensionSize(1));
	}

	@Test
	public void threeTiepointsWithoutPixelScaleGiveTheAffineModel() throws Exception {
		Connection conn = RasterTestSupport.connect();
		// X = 500000 + 30 I + 10 J, Y = 4100000 + 5 I - 30 J
		double[] tiepoints = { 0, 0, 0, 500000, 4100000, 0, 4, 0, 0, 500120, 4100020, 0, 0, 3, 0, 500030, 4099910, 0 };
		// Three tiepoints are given and no pixel scale. Tiepoint (4,0) gives 500000 + 4 × 30 =
		// 500120 and 4100000 + 4 × 5 = 4100020; tiepoint (0,3) gives 500030 and 4099910.
		STRUCT geor = GeoRasterAdapter.loadFromFile("GEOTIFF", geoTiff(ImportTest.rgb(4, 3), tiepoints, 3072, 32610), null, null, null,
			RasterTestSupport.newRaster(conn), conn);
		assertArrayEquals(new double[] { 30, 5, 10, -30, 500000, 4100000 }, worldFile(geor), 1e-6);
	}

	@Test
	public void tiffWithoutGeokeysOrSridIsRejected() throws Exception {
		Connection conn = RasterTestSupport.connect();
		// The file carries tiepoints but no geokeys, and no SRID is passed, so the
		// status-returning overload reports -13486.
		assertEquals("-13486; insufficient GeoTIFF metadata to determine SRID", GeoRasterAdapter.loadFromFile("GEOTIFF", null,
			geoTiff(ImportTest.rgb(2, 2), ORIGIN), null, new STRUCT[] { RasterTestSupport.newRaster(conn) }));
		GeoRasterAdapter.serverside = false;
	}
}

/*
 * Imports generated images into raster objects through GeoRasterAdapter, both from files with a
 * Connection and through the overloads that take a STRUCT array and return a status. It then reads
 * back the metadata, the stored blocks and the georeferencing. rgb and grey16 make images whose
 * cell values follow from their coordinates, and the other test classes use rgb as their source.
 * After each status-returning call, the static GeoRasterAdapter.serverside is set back to false.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.RasterInfo;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class ImportTest {

	/**
	 * Red is 40x, green 50y and blue x + y. For example, cell (4,3) has 160, 150 and 7, the values
	 * checked in the stored block below.
	 */
	static BufferedImage rgb(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, (x * 40) << 16 | (y * 50) << 8 | (x + y));
		return image;
	}

	/**
	 * Sample 1000x + 7y; in a 30 by 20 image the largest is 29000 + 133 = 29133, which fits in 16
	 * bits.
	 */
	static BufferedImage grey16(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.getRaster().setSample(x, y, 0, 1000 * x + 7 * y);
		return image;
	}

	@Test
	public void clientImportOfAnRGBImageWithWorldFileBlockedAndDeflated() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = rgb(5, 4);
		STRUCT geor = GeoRasterAdapter.loadFromFile("PNG", RasterTestSupport.imageFile(image, "png"), "WORLDFILE",
			RasterTestSupport.file(".pgw", "2\n0\n0\n-2\n100\n500\n"), "blocksize=(3,2), compression=DEFLATE, spatialextent=true, srid=32610",
			RasterTestSupport.newRaster(conn), conn);
		JGeoRasterMeta meta = RasterTestSupport.meta(geor);
		RasterInfo info = meta.getRasterInfo();
		assertEquals("8BIT_U", info.getCellDepth());
		// Dimension 0 is rows, 1 is columns and 2 is bands.
		assertEquals(4L, info.getDimensionSize(0));
		assertEquals(5L, info.getDimensionSize(1));
		assertEquals(3L, info.getDimensionSize(2));
		assertEquals(2L, info.getTotalBlockNumber(0));
		assertEquals(3L, info.getTotalBlockNumber(1));
		assertEquals("DEFLATE", info.getCompressionType());
		// Band numbers are 1-based, so the default red band is the first band.
		assertEquals(1, meta.getObjectInfo().getDefaultRed());
		assertEquals(32610, meta.getSpatialReferenceInfo().getModelSRID());
		assertEquals(6, RasterTestSupport.blockCount(conn, geor));
		// block (row 1, column 2) holds row 3 and column 4, padded: 3 bands of 3 rows of 2 columns
		ByteBuffer block = RasterTestSupport.block(conn, geor, 0, 1, 2, 18);
		// Bands are stored one after another, each in row-major order, so bytes 0, 6 and 12 are
		// the first cell of bands 0, 1 and 2.
		assertEquals(4 * 40, block.get(0) & 0xff);
		assertEquals(3 * 50, block.get(6) & 0xff);
		assertEquals(4 + 3, block.get(12) & 0xff);
		assertEquals(0, block.get(13));
		GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter().getSRS(new JGeoRaster(geor));
		assertArrayEquals(new double[] { 2, 0, 0, -2, 100, 500 }, srs.calcSRS(0, 0), 1e-9);
		// the footprint: the outer edges of the cells in model coordinates
		Object[] ordinates = (Object[]) ((ARRAY) ((STRUCT) geor.getAttributes()[1]).getAttributes()[4]).getArray();
		// The spatial extent is the object's second attribute, with its ordinates in the fifth
		// attribute. Cell centres start at 100,500 with 2-unit cells, so the outer edge is one
		// unit out at 99 and 501. The last centre is 100 + 4 × 2 = 108 and 500 − 3 × 2 = 494,
		// giving edges at 109 and 493.
		assertEquals(99.0, ((oracle.sql.NUMBER) ordinates[0]).doubleValue());
		assertEquals(501.0, ((oracle.sql.NUMBER) ordinates[1]).doubleValue());
		assertEquals(109.0, ((oracle.sql.NUMBER) ordinates[4]).doubleValue());
		assertEquals(493.0, ((oracle.sql.NUMBER) ordinates[5]).doubleValue());

		// a header file alone, with its SRID, replaces the georeferencing and keeps the cells
		geor = GeoRasterAdapter.loadFromFile("PNG", "", "WORLDFILE", RasterTestSupport.file(".pgw", "1\n0\n0\n-1\n0\n10\n") + ",4326", null, geor, conn);
		assertArrayEquals(new double[] { 1, 0, 0, -1, 0, 10 }, new GeoRasterSRSAdapter().getSRS(new JGeoRaster(geor)).calcSRS(0, 0), 1e-9);
		assertEquals(4326, RasterTestSupport.meta(geor).getSpatialReferenceInfo().getModelSRID());
		assertEquals(6, RasterTestSupport.blockCount(conn, geor));
		assertEquals(3L, RasterTestSupport.meta(geor).getRasterInfo().getDimensionSize(2));
	}

	@Test
	public void storedProcedureImportOfA16BitTiffInOneBlock() throws Exception {
		Connection conn = RasterTestSupport.connect();
		STRUCT[] geor = { RasterTestSupport.newRaster(conn) };
		String result = GeoRasterAdapter.loadFromFile("TIFF", null, RasterTestSupport.imageFile(grey16(30, 20), "tiff"), "blocking=true", geor);
		GeoRasterAdapter.serverside = false;
		assertEquals("NONE", result);
		RasterInfo info = RasterTestSupport.meta(geor[0]).getRasterInfo();
		assertEquals("16BIT_U", info.getCellDepth());
		assertNull(info.getDimensionSize(2));
		// blocking=true uses a 256 block, here cut to the image's 20 rows.
		assertEquals(20L, info.getBlockSize(0));
		assertEquals(1L, info.getTotalBlockNumber(1));
		ByteBuffer block = RasterTestSupport.block(conn, geor[0], 0, 0, 0, 0);
		assertEquals(20 * 30 * 2, block.capacity());
		// Row 19, column 29 sits at byte (19 × 30 + 29) × 2 and reads back through the big-endian
		// ByteBuffer as 29133.
		assertEquals(1000 * 29 + 7 * 19, block.getShort((19 * 30 + 29) * 2) & 0xffff);
	}

	@Test
	public void storedProcedureImportOfABmpBlobWithAWorldFileClob() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = rgb(6, 3);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(image, "bmp", bmp);
		STRUCT[] geor = { RasterTestSupport.newRaster(conn) };
		String result = GeoRasterAdapter.loadFromBlob("BMP", new BLOB(bmp.toByteArray()), "WORLDFILE", new CLOB("3\n0\n0\n-3\n1000\n2000\n"), "", geor);
		GeoRasterAdapter.serverside = false;
		assertEquals("NONE", result);
		assertEquals(1, RasterTestSupport.blockCount(conn, geor[0]));
		ByteBuffer block = RasterTestSupport.block(conn, geor[0], 0, 0, 0, 0);
		for (int b = 0; b < 3; b++)
			assertEquals((image.getRGB(5, 2) >> (16 - 8 * b)) & 0xff, block.get((b * 3 + 2) * 6 + 5) & 0xff);
		assertArrayEquals(new double[] { 3, 0, 0, -3, 1000, 2000 }, new GeoRasterSRSAdapter().getSRS(new JGeoRaster(geor[0])).calcSRS(0, 0), 1e-9);
	}

	@Test
	public void importErrors() throws Exception {
		Connection conn = RasterTestSupport.connect();
		STRUCT[] geor = { RasterTestSupport.newRaster(conn) };
		assertEquals("-13464; File not found or cannot be read.", GeoRasterAdapter.loadFromFile("TIFF", null, "/no/such/file.tif", null, geor));
		// An array holding no STRUCT throws -13406 instead of returning a status.
		assertEquals("-13406;", assertThrows(GeoRasterException.class, () -> GeoRasterAdapter.loadFromFile("TIFF", null, "x.tif", null, new STRUCT[1])).getMessage());
		BLOB png = new BLOB();
		GeoRasterAdapter.exportToBlob(rgb(2, 2), null, png, "png");
		// errors from inside the privileged import come back with their own codes
		assertEquals("-13407;: colour", GeoRasterAdapter.loadFromBlob("PNG", png, "colour=red", geor));
		// A CLOB that is not a world file gives -13464 with a message.
		assertEquals("-13464;the specified world file is incorrect",
			GeoRasterAdapter.loadFromBlob("PNG", png, "WORLDFILE", new CLOB("not a world file"), null, geor));
		GeoRasterAdapter.serverside = false;
		// client side, errors are printed and null returned
		assertNull(GeoRasterAdapter.loadFromFile("PNG", "/no/such/file.png", "", RasterTestSupport.newRaster(conn), conn));
	}
}

/*
 * Round trips raster objects through GeoRasterAdapter export. Each test imports generated images,
 * mostly through imported, which uses a world file of 2-unit cells whose first cell sits at
 * 100,500. It then exports them to image files, world files, RPB files or BLOB and CLOB holders,
 * and compares the decoded cells and header text with the source. assertCells does the cell
 * comparison here and in the other test classes, and paletted builds a 4-bit indexed image. The
 * overloads that take no Connection return a status string: "NONE" on success, otherwise a code
 * and message. After such a call the tests set the static GeoRasterAdapter.serverside back to
 * false before any later client-side step.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.junit.jupiter.api.Test;

import com.sun.media.jai.codec.SeekableStream;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class ExportTest {

	/**
	 * The image is written as a PNG and given a world file with cell size 2, no rotation and first
	 * cell at 100,500. storage is passed on as the storage parameter string and may be null.
	 */
	static STRUCT imported(Connection conn, BufferedImage image, String storage) throws Exception {
		return GeoRasterAdapter.loadFromFile("PNG", RasterTestSupport.imageFile(image, "png"), "WORLDFILE",
			RasterTestSupport.file(".pgw", "2\n0\n0\n-2\n100\n500\n"), storage, RasterTestSupport.newRaster(conn), conn);
	}

	/**
	 * The loops run over the size of actual, so expected must reach x0 plus that width and y0 plus
	 * that height. Band i of actual is compared with band bands[i] of expected; for example, bands
	 * {2,0} checks that the first exported band holds source band 2.
	 */
	static void assertCells(BufferedImage expected, int x0, int y0, Raster actual, int[] bands) {
		for (int y = 0; y < actual.getHeight(); y++)
			for (int x = 0; x < actual.getWidth(); x++)
				for (int i = 0; i < bands.length; i++)
					assertEquals(expected.getRaster().getSample(x0 + x, y0 + y, bands[i]), actual.getSample(x, y, i), "cell " + x + "," + y + "," + i);
	}

	/** A 16-colour image, its palette of 4 bits. */
	static BufferedImage paletted(int width, int height) {
		// Sixteen entries give every 4-bit index a colour: red runs 0 to 240, green 255 down to
		// 135 and blue 0 to 225, and IndexColorModel reads the cast bytes as unsigned.
		byte[] red = new byte[16], green = new byte[16], blue = new byte[16];
		for (int i = 0; i < 16; i++) {
			red[i] = (byte) (i * 16);
			green[i] = (byte) (255 - i * 8);
			blue[i] = (byte) (i * i);
		}
		// TYPE_BYTE_BINARY with a 4-bit IndexColorModel packs two pixels into each byte.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, red, green, blue));
		// Indices cycle as (x + 3y) mod 16, so row 1 of an 8-wide image holds indices 3 to 10;
		// that is the row the test compares.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.getRaster().setSample(x, y, 0, (x + 3 * y) % 16);
		return image;
	}

	@Test
	public void exportToImageFilesWithWorldFile() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(7, 5);
		STRUCT geor = imported(conn, image, "blocksize=(2,3) compression=DEFLATE");
		// a paletted image keeps its colours
		String gif = RasterTestSupport.imageFile(paletted(8, 2), "gif");
		STRUCT palette = GeoRasterAdapter.loadFromFile("GIF", gif, null, RasterTestSupport.newRaster(conn), conn);
		// The expected colours are taken from the GIF as ImageIO decodes it, not from the palette
		// arrays.
		BufferedImage colours = ImageIO.read(new File(gif));
		for (String format : new String[] { "TIFF", "PNG", "BMP" }) {
			String out = RasterTestSupport.file("." + format, null);
			// The header path is the image path itself; the world file is written beside it as
			// that path plus the extension built below.
			GeoRasterAdapter.exportFromDB(format, out, "WORLDFILE", out, null, geor, conn);
			assertCells(image, 0, 0, ImageIO.read(new File(out)).getRaster(), new int[] { 0, 1, 2 });
			// The extension is the first and last letters of the format plus w: TIFF gives tfw,
			// PNG gives pgw and BMP gives bpw.
			String suffix = format.substring(0, 1) + format.substring(format.length() - 1) + "w";
			// Values come back as doubles joined by newlines, with no trailing newline.
			assertEquals("2.0\n0.0\n0.0\n-2.0\n100.0\n500.0", Files.readString(new File(out + "." + suffix.toLowerCase()).toPath()));
			GeoRasterAdapter.exportFromDB(format, out, null, palette, conn);
			BufferedImage back = ImageIO.read(new File(out));
			// Comparing getRGB along row 1 checks that the palette colours survive each format.
			for (int x = 0; x < 8; x++)
				assertEquals(colours.getRGB(x, 1), back.getRGB(x, 1), format + " pixel " + x);
		}
		String jpeg = RasterTestSupport.file(".jpg", null);
		GeoRasterAdapter.exportFromDB("JPEG", jpeg, null, geor, conn);
		Raster back = ImageIO.read(new File(jpeg)).getRaster();
		// JPEG is lossy, so only one sample is checked, within 12: the red of cell (6,4), which is
		// 240 in the source.
		assertTrue(Math.abs(back.getSample(6, 4, 0) - image.getRaster().getSample(6, 4, 0)) < 12);
	}

	@Test
	public void subsetWithCropAreaAndLayers() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(7, 5);
		STRUCT geor = imported(conn, image, "blocksize=(2,3)");
		String out = RasterTestSupport.file(".tif", null);
		// cropArea is start row, start column, end row, end column, clipped to the image, and
		// layer numbers are 1-based. Rows 1 to 3 and columns 2 to 9, clipped to 6, give the 3 by 5
		// result, and layers (3,1) give source bands 2 then 0.
		GeoRasterAdapter.exportFromDB("TIFF", out, "WORLDFILE", out, "cropArea=(1,2,3,9), layerNumbers=(3,1)", geor, conn);
		Raster back = ImageIO.read(new File(out)).getRaster();
		assertEquals(5, back.getWidth());
		assertEquals(3, back.getHeight());
		// The subset's first cell is source column 2, row 1, so its world-file origin is 100 + 2 ×
		// 2 = 104 and 500 − 1 × 2 = 498.
		assertCells(image, 2, 1, back, new int[] { 2, 0 });
		// the world file of the subset starts at its first cell
		assertEquals("2.0\n0.0\n0.0\n-2.0\n104.0\n498.0", Files.readString(new File(out + ".tfw").toPath()));
	}

	@Test
	public void helpersSubsetAnObjectWriteAFileAndPutBandsInOrder() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(7, 5);
		JGeoRasterAdapter jgra = new JGeoRasterAdapter().load(imported(conn, image, "blocksize=(2,3)"), conn, false, false);
		String out = RasterTestSupport.file(".png", null);
		// The range 2-3 selects source bands 1 and 2; getImageWithSubset returns the cropped image
		// that exportToFile writes.
		GeoRasterAdapter.exportToFile("PNG", GeoRasterAdapter.getImageWithSubset("cropArea=(1,2,3,9), layerNumbers=(2-3)", jgra, conn, "PNG"), out);
		assertCells(image, 2, 1, ImageIO.read(new File(out)).getRaster(), new int[] { 1, 2 });
		// a BMP decodes with its bands stored blue first
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(image, "bmp", bmp);
		ParameterBlock pb = new ParameterBlock();
		// Passing true lets the wrapped byte stream seek backwards, and the JAI "stream" operation
		// decodes it.
		pb.add(SeekableStream.wrapInputStream(new ByteArrayInputStream(bmp.toByteArray()), true));
		RenderedOp decoded = JAI.getDefaultInstance().create("stream", pb);
		// Both helpers must give band offsets 0, 1, 2 with samples in red, green, blue order.
		for (RenderedOp op : new RenderedOp[] { GeoRasterAdapter.fixOrdBandOffset(decoded), GeoRasterAdapter.toRGB(decoded) }) {
			assertArrayEquals(new int[] { 0, 1, 2 }, ((ComponentSampleModel) op.getSampleModel()).getBandOffsets());
			assertCells(image, 0, 0, op.getData(), new int[] { 0, 1, 2 });
		}
	}

	@Test
	public void rpbFileExportedFromAnObjectImportedWithOne() throws Exception {
		Connection conn = RasterTestSupport.connect();
		STRUCT geor = GeoRasterAdapter.loadFromFile("PNG", RasterTestSupport.imageFile(ImportTest.rgb(4, 4), "png"), "DGRPC",
			RasterTestSupport.file(".rpb", GeoRasterSRSAdapterTest.rpb(true)), null, RasterTestSupport.newRaster(conn), conn);
		String out = RasterTestSupport.file(".rpb", null);
		// With a null format and image path, only the DGRPC header is written to out.
		GeoRasterAdapter.exportFromDB(null, null, "DGRPC", out, null, geor, conn);
		GeoRasterSRSAdapter srs = GeoRasterSRSAdapter.createRPB(new FileReader(out));
		assertEquals(4327, srs.getSRID());
		// The row offset and column scale come from lineOffset and sampScale in the RPB text.
		assertEquals(1000.5, srs.getFunctionalFittingModel().getRowOff());
		assertEquals(1900, srs.getFunctionalFittingModel().getColumnScale());
		CLOB clob = new CLOB();
		// Exported through the CLOB overload with a crop starting at row 10, the row offset moves
		// by that start row: 1000.5 − 10 = 990.5.
		assertEquals("NONE", GeoRasterAdapter.exportFromDB(null, null, "DGRPC", new CLOB[] { clob }, "cropArea=(10,20,30,40)", geor));
		GeoRasterAdapter.serverside = false;
		assertEquals(1000.5 - 10, GeoRasterSRSAdapter.createRPB(clob.getCharacterStream()).getFunctionalFittingModel().getRowOff());
	}

	@Test
	public void storedProcedureExportToBlobAndClob() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(6, 4);
		STRUCT geor = imported(conn, image, null);
		BLOB blob = new BLOB();
		CLOB clob = new CLOB();
		// The crop (0,1,3,5) on the 6 by 4 image keeps rows 0 to 3 and columns 1 to 5. The
		// world-file x origin therefore becomes 100 + 2 = 102, and y stays 500.
		assertEquals("NONE", GeoRasterAdapter.exportFromDB("PNG", new BLOB[] { blob }, "WORLDFILE", new CLOB[] { clob }, "cropArea=(0,1,3,5)", geor));
		GeoRasterAdapter.serverside = false;
		assertCells(image, 1, 0, ImageIO.read(blob.getBinaryStream()).getRaster(), new int[] { 0, 1, 2 });
		assertEquals("2.0\n0.0\n0.0\n-2.0\n102.0\n500.0", clob.toString());
	}

	@Test
	public void exportErrors() throws Exception {
		Connection conn = RasterTestSupport.connect();
		STRUCT geor = imported(conn, ImportTest.rgb(4, 3), null);
		String out = RasterTestSupport.file(".png", null);
		// An empty destination path is reported with code -13463 and a message.
		assertEquals("-13463;No destination file specified.", GeoRasterAdapter.exportFromDB("PNG", null, "", null, geor));
		assertEquals("-13463;GIF format not supported", GeoRasterAdapter.exportFromDB("GIF", null, out, null, geor));
		// Start row 3 lies past the last row, 2, of the 4 by 3 image.
		assertEquals("-13426;", GeoRasterAdapter.exportFromDB("PNG", null, out, "cropArea=(3,0,5,5)", geor));
		// Layer 4 is asked of an object with 3 bands.
		assertEquals("-13410;", GeoRasterAdapter.exportFromDB("PNG", null, out, "layerNumbers=(4)", geor));
		// scale is not an accepted parameter.
		assertEquals("-13407;", GeoRasterAdapter.exportFromDB("PNG", null, out, "scale=2", geor));
		GeoRasterAdapter.serverside = false;
	}
}

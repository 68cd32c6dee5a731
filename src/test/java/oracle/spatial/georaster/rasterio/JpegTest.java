/*
 * Tests JPEG and JPEG 2000 import and export. A JPEG loaded with JPEG-F and no block size is
 * stored as its own bytes in one block, and JPEG-F and JP2-F objects export byte for byte. With a
 * block size the image is decoded into blocks instead. Decoded exports are compared against the
 * decoded source, exactly for lossless JP2 and within a tolerance for re-encoded JPEG. jp2 writes
 * the lossless JPEG 2000 files the tests load.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import oracle.sql.STRUCT;

public class JpegTest {

	static String jp2(BufferedImage image) throws Exception {
		String path = RasterTestSupport.file(".jp2", null);
		// the JPEG 2000 writer takes byte samples, not packed ints
		BufferedImage bytes = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		// setData copies the samples band by band into the byte image.
		bytes.setData(image.getRaster());
		// Takes the first registered writer for "jpeg2000"; next() throws if there is none.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam param = new J2KImageWriteParam();
		// The file is lossless, so exported JP2 cells can be compared exactly with the source.
		param.setLossless(true);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(path))) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(bytes, null, null), param);
		}
		return path;
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void jpegKeptAsItIsAndExportedWithoutDecompression() throws Exception {
		Connection conn = RasterTestSupport.connect();
		String jpeg = RasterTestSupport.imageFile(ImportTest.rgb(16, 8), "jpeg");
		STRUCT geor = GeoRasterAdapter.loadFromFile("JPEG", jpeg, null, null, "compression=JPEG-F", RasterTestSupport.newRaster(conn), conn);
		assertEquals("JPEG-F", RasterTestSupport.meta(geor).getRasterInfo().getCompressionType());
		// The single stored block holds exactly the bytes of the JPEG file.
		assertArrayEquals(bytes(jpeg), RasterTestSupport.block(conn, geor, 0, 0, 0, 0).array());
		String out = RasterTestSupport.file(".jpg", null);
		GeoRasterAdapter.exportFromDB("JPEG", out, null, null, null, geor, conn);
		assertArrayEquals(bytes(jpeg), bytes(out));
		// The object has no pyramid, so level 1 gives -13414.
		assertEquals("-13414;pyramid level 1 not found", GeoRasterAdapter.exportFromDB("JPEG", null, out, "pLevel=1", geor));
		GeoRasterAdapter.serverside = false;
		// a decoded JPEG-F block gives the image back
		String png = RasterTestSupport.file(".png", null);
		GeoRasterAdapter.exportFromDB("PNG", png, null, null, null, geor, conn);
		// The export is compared with the JPEG as ImageIO decodes it, not with the source image,
		// because JPEG is lossy.
		ExportTest.assertCells(ImageIO.read(new File(jpeg)), 0, 0, ImageIO.read(new File(png)).getRaster(), new int[] { 0, 1, 2 });
	}

	@Test
	public void blockedJpegIsDecodedAndStoredInJpegBlocks() throws Exception {
		Connection conn = RasterTestSupport.connect();
		String jpeg = RasterTestSupport.imageFile(ImportTest.rgb(12, 8), "jpeg");
		// A (8,8,3) block size on 8 rows and 12 columns gives one block row and two block columns,
		// each re-encoded at quality 95.
		STRUCT geor = GeoRasterAdapter.loadFromFile("JPEG", jpeg, null, null, "blocksize=(8,8,3) compression=JPEG-F quality=95",
			RasterTestSupport.newRaster(conn), conn);
		assertEquals(2, RasterTestSupport.blockCount(conn, geor));
		String png = RasterTestSupport.file(".png", null);
		GeoRasterAdapter.exportFromDB("PNG", png, null, null, null, geor, conn);
		java.awt.image.Raster source = ImageIO.read(new File(jpeg)).getRaster(), back = ImageIO.read(new File(png)).getRaster();
		// Cell (10,6) lies in the second block; a delta of 8 allows for the re-encoding.
		for (int b = 0; b < 3; b++)
			assertEquals(source.getSample(10, 6, b), back.getSample(10, 6, b), 8);
	}

	@Test
	public void jp2DecodedIntoTwoObjectsAndExportedAsJp2() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(9, 6);
		STRUCT[] geor = { RasterTestSupport.newRaster(conn), RasterTestSupport.newRaster(conn) };
		// Both objects come back filled. Six rows and nine columns in 4 by 4 blocks give 2 × 3 = 6
		// blocks each.
		geor = GeoRasterAdapter.loadFromFile("JP2", jp2(image), null, null, "blocksize=(4,4)", geor, conn);
		for (STRUCT g : geor) {
			assertEquals(6, RasterTestSupport.blockCount(conn, g));
			String out = RasterTestSupport.file(".jp2", null);
			GeoRasterAdapter.exportFromDB("JP2", out, null, null, null, g, conn);
			ExportTest.assertCells(image, 0, 0, ImageIO.read(new File(out)).getRaster(), new int[] { 0, 1, 2 });
		}
	}

	@Test
	public void jp2KeptAsItIsAndExportedWithoutDecompression() throws Exception {
		Connection conn = RasterTestSupport.connect();
		BufferedImage image = ImportTest.rgb(5, 5);
		String jp2 = jp2(image);
		STRUCT geor = GeoRasterAdapter.loadFromFile("JP2", jp2, null, null, "compression=JP2-F", RasterTestSupport.newRaster(conn), conn);
		assertEquals("JP2-F", RasterTestSupport.meta(geor).getRasterInfo().getCompressionType());
		String out = RasterTestSupport.file(".jp2", null);
		GeoRasterAdapter.exportFromDB("JP2", out, null, null, null, geor, conn);
		assertArrayEquals(bytes(jp2), bytes(out));
		String png = RasterTestSupport.file(".png", null);
		// The crop (1,1,3,3) decodes rows and columns 1 to 3, which are compared from source cell
		// (1,1).
		GeoRasterAdapter.exportFromDB("PNG", png, null, null, "cropArea=(1,1,3,3)", geor, conn);
		ExportTest.assertCells(image, 1, 1, ImageIO.read(new File(png)).getRaster(), new int[] { 0, 1, 2 });
	}

	@Test
	public void storedProcedureAnswersAJpegFile() throws Exception {
		Connection conn = RasterTestSupport.connect();
		// The status-returning overload refuses a JPEG file with -13464.
		assertEquals("-13464; JPEG file format not supported, use GeoRasterLoader instead.", GeoRasterAdapter.loadFromFile("JPEG", null,
			RasterTestSupport.imageFile(ImportTest.rgb(4, 4), "jpeg"), null, new STRUCT[] { RasterTestSupport.newRaster(conn) }));
		GeoRasterAdapter.serverside = false;
	}
}

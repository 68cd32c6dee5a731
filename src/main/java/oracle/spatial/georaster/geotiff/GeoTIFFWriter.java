package oracle.spatial.georaster.geotiff;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;

import oracle.sql.BLOB;

/**
 * Writes an image as a GeoTIFF, to a file or a BLOB, with the GeoTIFF directory that the parser
 * fills from its srs for the given first row and column; the plugin classes are reached the way
 * the parser reaches them.
 */
public class GeoTIFFWriter {

	public GeoTIFFWriter(RenderedImage image, String outFile, GeorGtfParser parser, int row, int column) throws Exception {
		OutputStream out = new FileOutputStream(outFile);
		try {
			write(image, out, parser, row, column);
		} finally {
			out.close();
		}
	}

	public GeoTIFFWriter(RenderedImage image, BLOB outBlob, GeorGtfParser parser, int row, int column) throws Exception {
		outBlob.truncate(0);
		write(image, outBlob.setBinaryStream(1), parser, row, column);
	}

	private static void write(RenderedImage image, OutputStream out, GeorGtfParser parser, int row, int column) throws Exception {
		Object dir = parser.getGtfDirClass().getConstructor().newInstance();
		parser.calcGeotiffMetadata(row, column, dir);
		parser.getXtfDirClass().getMethod("writeImage", RenderedImage.class, OutputStream.class).invoke(dir, image, out);
	}
}

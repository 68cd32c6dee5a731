package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.imageio.ImageIO;

import oracle.jdbc.OracleConnection;
import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Encodes images with ImageIO into a BLOB, and for the file writers into a file.
 */
public class BLOBWriter {

	/** The image encoded in the format (PNG, TIFF, JPEG, BMP, ...) replaces the BLOB's content. */
	public static BLOB encodeImage(RenderedImage image, OracleConnection conn, BLOB blob, String format)
			throws IOException, SQLException, GeoRasterException {
		blob.truncate(0);
		write(image, format, blob.setBinaryStream(1));
		return blob;
	}

	static void write(RenderedImage image, String format, String fileName) throws IOException, GeoRasterException {
		OutputStream out = new FileOutputStream(fileName);
		try {
			write(image, format, out);
		} finally {
			out.close();
		}
	}

	private static void write(RenderedImage image, String format, OutputStream out) throws IOException, GeoRasterException {
		if (!ImageIO.write(image, format, out))
			throw new GeoRasterException("-13463;" + format + " cannot encode this image");
	}
}

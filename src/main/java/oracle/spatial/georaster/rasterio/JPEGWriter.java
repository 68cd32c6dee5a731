/*
 * Writes the bytes from JGeoRasterAdapter.encodeJPEG to the file, closing it in every case.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a JPEG file with the quality given (0 to 1).
 */
public class JPEGWriter {

	public JPEGWriter(String fileName, RenderedImage image, float quality) throws IOException, GeoRasterException {
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(JGeoRasterAdapter.encodeJPEG(image, quality));
		} catch (IOException e) {
			// I/O failures pass through unchanged; any other failure is wrapped as -13463.
			throw e;
		} catch (Exception e) {
			throw new GeoRasterException("-13463;JPEG cannot encode this image: " + e.getMessage());
		} finally {
			out.close();
		}
	}
}

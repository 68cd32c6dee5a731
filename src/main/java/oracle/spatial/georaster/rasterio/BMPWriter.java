package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a BMP file.
 */
public class BMPWriter {

	public BMPWriter(RenderedImage image, String fileName) throws IOException, GeoRasterException {
		BLOBWriter.write(image, "bmp", fileName);
	}
}

package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a PNG file.
 */
public class PNGWriter {

	public PNGWriter(RenderedImage image, String fileName) throws IOException, GeoRasterException {
		BLOBWriter.write(image, "png", fileName);
	}
}

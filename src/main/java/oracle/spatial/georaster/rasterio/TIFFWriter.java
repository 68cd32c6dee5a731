package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a TIFF file.
 */
public class TIFFWriter {

	public TIFFWriter(RenderedImage image, String fileName) throws IOException, GeoRasterException {
		BLOBWriter.write(image, "tiff", fileName);
	}
}

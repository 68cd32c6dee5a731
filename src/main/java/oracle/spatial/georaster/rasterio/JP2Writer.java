/*
 * Encodes an image with the first JPEG 2000 writer ImageIO lists. Both constructors do their work
 * through write: the file one closes its stream even on failure, and the BLOB one empties the BLOB
 * first so no old bytes follow the new ones.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Writes an image as JPEG 2000 (JP2) to a file or a BLOB: lossless for a compression ratio of
 * 0, else at the ratio given; colorspace RGB applies the component transformation.
 */
public class JP2Writer {

	public JP2Writer(String fileName, RenderedImage image, float ratio, String colorSpace, int cellDepthCode,
			int width, int height, int bands, Connection conn) throws IOException, GeoRasterException {
		OutputStream out = new FileOutputStream(fileName);
		try {
			write(out, image, ratio, colorSpace, bands);
		} finally {
			out.close();
		}
	}

	public JP2Writer(BLOB blob, RenderedImage image, float ratio, String colorSpace, int cellDepthCode,
			int width, int height, int bands, Connection conn) throws IOException, GeoRasterException {
		blob.truncate(0);
		write(blob.setBinaryStream(1), image, ratio, colorSpace, bands);
	}

	private static void write(OutputStream out, RenderedImage image, float ratio, String colorSpace, int bands) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		J2KImageWriteParam param = new J2KImageWriteParam();
		param.setLossless(ratio <= 0);
		// The encoding rate is bits per pixel divided by the ratio; e.g. 8-bit samples, 3 bands
		// and ratio 10 give 2.4 bits per pixel.
		if (ratio > 0)
			param.setEncodingRate(image.getSampleModel().getSampleSize(0) * bands / (double) ratio);
		// Only three-band output takes the transformation.
		param.setComponentTransformation("RGB".equals(colorSpace) && bands == 3);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, null), param);
		// Closed before dispose so buffered bytes reach out.
		ios.close();
		writer.dispose();
	}
}

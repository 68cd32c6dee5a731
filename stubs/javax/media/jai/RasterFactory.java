package javax.media.jai;

import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

/**
 * Stand-in for the imaging library's RasterFactory.
 */
public class RasterFactory {

	public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height,
			int pixelStride, int scanlineStride, int[] bandOffsets) {
		return new PixelInterleavedSampleModel(dataType, width, height, pixelStride, scanlineStride, bandOffsets);
	}
}

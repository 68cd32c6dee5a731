package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the imaging library's JAI with the two operations the project runs: "stream"
 * decodes the image in the stream with ImageIO, "bandcombine" computes each output band as a
 * matrix row times the source bands, the row's last entry a constant.
 */
public class JAI {

	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1) {
		public boolean isCompatibleValue(Object value) {
			return value instanceof ImageLayout;
		}
	};

	private static final JAI defaultInstance = new JAI();

	public static JAI getDefaultInstance() {
		return defaultInstance;
	}

	public RenderedOp create(String opName, ParameterBlock pb) {
		return create(opName, pb, null);
	}

	public RenderedOp create(String opName, ParameterBlock pb, RenderingHints hints) {
		if (opName.equalsIgnoreCase("stream"))
			return stream(pb);
		if (opName.equalsIgnoreCase("bandcombine"))
			return bandCombine(pb, hints);
		throw new IllegalArgumentException("operation not supported: " + opName);
	}

	private RenderedOp stream(ParameterBlock pb) {
		try {
			BufferedImage image = ImageIO.read((InputStream) pb.getObjectParameter(0));
			return image == null ? null : new RenderedOp(image, pb);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private RenderedOp bandCombine(ParameterBlock pb, RenderingHints hints) {
		RenderedImage source = pb.getRenderedSource(0);
		double[][] matrix = (double[][]) pb.getObjectParameter(0);
		Raster src = source.getData();
		int width = src.getWidth(), height = src.getHeight(), srcBands = src.getNumBands();
		ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
		SampleModel sm = layout != null && layout.getSampleModel() != null ? layout.getSampleModel()
				: new PixelInterleavedSampleModel(src.getDataBuffer().getDataType(), width, height,
						matrix.length, matrix.length * width, bandOffsets(matrix.length));
		sm = sm.createCompatibleSampleModel(width, height);
		WritableRaster dst = Raster.createWritableRaster(sm, null);
		double[] pixel = new double[srcBands];
		// The result is computed at once over the whole source here, whereas JAI's RenderedOp
		// computes tiles only when they are asked for.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				src.getPixel(x + src.getMinX(), y + src.getMinY(), pixel);
				for (int b = 0; b < matrix.length; b++) {
					double v = matrix[b][matrix[b].length - 1];
					for (int j = 0; j < srcBands && j < matrix[b].length - 1; j++)
						v += matrix[b][j] * pixel[j];
					// setSample with a double casts to the raster's type, so results are truncated
					// and out-of-range values are not clamped, unlike JAI's BandCombine, which
					// clamps and rounds.
					dst.setSample(x, y, b, v);
				}
			}
		return new RenderedOp(new BufferedImage(colorModel(sm), dst, false, null), pb);
	}

	private static int[] bandOffsets(int bands) {
		int[] offsets = new int[bands];
		for (int i = 0; i < bands; i++)
			offsets[i] = i;
		return offsets;
	}

	private static ComponentColorModel colorModel(SampleModel sm) {
		int bands = sm.getNumBands();
		ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		boolean alpha = bands == 2 || bands == 4;
		return new ComponentColorModel(cs, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
				sm.getDataType());
	}
}

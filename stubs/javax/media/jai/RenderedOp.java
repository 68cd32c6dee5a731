package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

/**
 * Stand-in for the imaging library's RenderedOp: the image an operation produced, with its
 * parameter block.
 */
public class RenderedOp extends BufferedImage {

	private final ParameterBlock parameterBlock;

	RenderedOp(BufferedImage image, ParameterBlock parameterBlock) {
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), null);
		this.parameterBlock = parameterBlock;
	}

	public ParameterBlock getParameterBlock() {
		return parameterBlock;
	}

	public int getMaxX() {
		return getMinX() + getWidth();
	}

	public int getMaxY() {
		return getMinY() + getHeight();
	}

	public int getNumBands() {
		return getSampleModel().getNumBands();
	}

	public void dispose() {
	}
}

package javax.media.jai;

import java.awt.image.SampleModel;

/**
 * Stand-in for the imaging library's ImageLayout: the sample model an operation is to produce.
 */
public class ImageLayout {

	private SampleModel sampleModel;

	public void setSampleModel(SampleModel sampleModel) {
		this.sampleModel = sampleModel;
	}

	public SampleModel getSampleModel() {
		return sampleModel;
	}
}

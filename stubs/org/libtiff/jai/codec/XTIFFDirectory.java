package org.libtiff.jai.codec;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Stand-in for the GeoTIFF plugin's XTIFFDirectory: the extra fields of one TIFF image file
 * directory, read from and written with the JDK's TIFF plugin.
 */
public class XTIFFDirectory {

	/** The extra TIFF fields by tag number. */
	protected final Map<Integer, TIFFField> fields = new TreeMap<Integer, TIFFField>();

	public XTIFFDirectory() {
	}

	/** Reads the fields of directory index of the TIFF in the stream, which keeps its position. */
	public XTIFFDirectory(SeekableStream stream, int index) throws IOException {
		long pos = stream.getFilePointer();
		stream.seek(0);
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(stream.readAllBytes()));
		stream.seek(pos);
		ImageReader reader = jdkPlugin(ImageIO.getImageReadersByFormatName("tiff"));
		reader.setInput(in);
		for (TIFFField field : TIFFDirectory.createFromMetadata(reader.getImageMetadata(index)).getTIFFFields())
			fields.put(field.getTagNumber(), field);
		reader.dispose();
	}

	public static int getNumDirectories(SeekableStream stream) throws IOException {
		return com.sun.media.jai.codec.TIFFDirectory.getNumDirectories(stream);
	}

	/** Writes the image as a TIFF that carries the extra fields. */
	public void writeImage(RenderedImage image, OutputStream out) throws IOException {
		ImageWriter writer = jdkPlugin(ImageIO.getImageWritersByFormatName("tiff"));
		ImageWriteParam param = writer.getDefaultWriteParam();
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(
			writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
		for (TIFFField field : fields.values())
			dir.addTIFFField(field);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
		ios.close();
		writer.dispose();
	}

	/** The JDK's own TIFF reader or writer, whose metadata javax.imageio.plugins.tiff reads. */
	private static <T> T jdkPlugin(Iterator<T> plugins) throws IOException {
		while (plugins.hasNext()) {
			T plugin = plugins.next();
			if (plugin.getClass().getName().startsWith("com.sun.imageio."))
				return plugin;
		}
		throw new IOException("the JDK's TIFF plugin is missing");
	}
}

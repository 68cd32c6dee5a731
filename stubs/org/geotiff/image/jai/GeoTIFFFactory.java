package org.geotiff.image.jai;

import java.io.IOException;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Stand-in for the GeoTIFF plugin's GeoTIFFFactory: reads a GeoTIFF directory from a stream.
 */
public class GeoTIFFFactory {

	public GeoTIFFDirectory createDirectory(SeekableStream stream, int index) throws IOException {
		return new GeoTIFFDirectory(stream, index);
	}
}

package com.sun.media.jai.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the imaging library's TIFFDirectory: counts the image file directories of a TIFF.
 */
public class TIFFDirectory {

	/** The number of IFDs in the TIFF in the stream; a stream that holds no TIFF is an IOException. */
	public static int getNumDirectories(SeekableStream stream) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(stream.data);
		if (buf.remaining() < 8)
			throw new IOException("not a TIFF stream");
		if (buf.getShort(0) == 0x4949)
			buf.order(ByteOrder.LITTLE_ENDIAN);
		else if (buf.getShort(0) != 0x4d4d)
			throw new IOException("not a TIFF stream");
		if (buf.getShort(2) != 42)
			throw new IOException("not a TIFF stream");
		int count = 0;
		long offset = buf.getInt(4) & 0xffffffffL;
		while (offset != 0) {
			if (offset + 2 > buf.limit())
				throw new IOException("bad TIFF directory offset");
			int entries = buf.getShort((int) offset) & 0xffff;
			count++;
			int next = (int) offset + 2 + 12 * entries;
			offset = next + 4 <= buf.limit() ? buf.getInt(next) & 0xffffffffL : 0;
		}
		return count;
	}
}

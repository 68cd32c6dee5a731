package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the imaging library's SeekableStream: an input stream over bytes held in memory
 * that can be read as big-endian ints and moved with seek.
 */
public class SeekableStream extends InputStream {

	protected byte[] data;
	protected int pos;

	protected SeekableStream(byte[] data) {
		this.data = data;
	}

	public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) throws IOException {
		return new SeekableStream(is.readAllBytes());
	}

	public int read() {
		return pos < data.length ? data[pos++] & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (pos >= data.length)
			return len == 0 ? 0 : -1;
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	public int readInt() throws IOException {
		if (pos + 4 > data.length)
			throw new java.io.EOFException();
		int v = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
		pos += 4;
		return v;
	}

	public void seek(long pos) {
		this.pos = (int) pos;
	}

	public long getFilePointer() {
		return pos;
	}
}

package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.util.Arrays;

/**
 * Stand-in for the database maker's JDBC type BLOB: bytes held in memory. A stream from
 * setBinaryStream writes into the BLOB byte by byte as it is written, closed or not.
 */
public class BLOB extends Datum implements Blob {

	private byte[] data;

	public BLOB() {
		this(new byte[0]);
	}

	public BLOB(byte[] data) {
		this.data = data.clone();
	}

	public long length() {
		return data.length;
	}

	public byte[] getBytes(long pos, int length) {
		return Arrays.copyOfRange(data, (int) pos - 1, (int) pos - 1 + length);
	}

	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
	}

	public long position(byte[] pattern, long start) {
		// Both position methods throw in this stub, unlike the driver's BLOB, which searches and
		// returns the pattern's 1-based position or -1 when it is absent.
		throw new UnsupportedOperationException();
	}

	public long position(Blob pattern, long start) {
		throw new UnsupportedOperationException();
	}

	public int setBytes(long pos, byte[] bytes) {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) {
		int at = (int) pos - 1;
		if (at + len > data.length)
			data = Arrays.copyOf(data, at + len);
		System.arraycopy(bytes, offset, data, at, len);
		return len;
	}

	public OutputStream setBinaryStream(final long pos) {
		return new OutputStream() {
			long next = pos;

			public void write(int b) {
				setBytes(next++, new byte[] { (byte) b });
			}

			public void write(byte[] b, int off, int len) {
				setBytes(next, b, off, len);
				next += len;
			}
		};
	}

	public void truncate(long len) {
		data = Arrays.copyOf(data, (int) len);
	}

	public void free() {
	}
}

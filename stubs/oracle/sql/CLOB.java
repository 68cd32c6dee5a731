package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;

/**
 * Stand-in for the database maker's JDBC type CLOB: text held in memory.
 */
public class CLOB extends Datum implements Clob {

	private StringBuilder text;

	public CLOB() {
		this("");
	}

	public CLOB(String text) {
		this.text = new StringBuilder(text);
	}

	public long length() {
		return text.length();
	}

	public String getSubString(long pos, int length) {
		return text.substring((int) pos - 1, (int) pos - 1 + length);
	}

	public Reader getCharacterStream() {
		return new StringReader(text.toString());
	}

	public Reader getCharacterStream(long pos, long length) {
		return new StringReader(getSubString(pos, (int) length));
	}

	public InputStream getAsciiStream() {
		throw new UnsupportedOperationException();
	}

	public long position(String pattern, long start) {
		// A pattern that is not found gives 0 here (indexOf's -1 plus one), unlike JDBC's Clob,
		// which returns -1.
		return text.indexOf(pattern, (int) start - 1) + 1;
	}

	public long position(Clob pattern, long start) {
		throw new UnsupportedOperationException();
	}

	/** Writes the string at pos (1-based), over what stands there. */
	public int putString(long pos, String str) {
		return setString(pos, str);
	}

	public int setString(long pos, String str) {
		int at = (int) pos - 1;
		while (text.length() < at)
			text.append(' ');
		text.replace(at, Math.min(text.length(), at + str.length()), str);
		return str.length();
	}

	public int setString(long pos, String str, int offset, int len) {
		return setString(pos, str.substring(offset, offset + len));
	}

	public OutputStream setAsciiStream(long pos) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both stream setters throw in this stub; the driver's CLOB returns a stream or Writer that
	 * writes at pos.
	 */
	public Writer setCharacterStream(long pos) {
		throw new UnsupportedOperationException();
	}

	public void truncate(long len) {
		text.setLength((int) len);
	}

	public void free() {
	}

	public String toString() {
		return text.toString();
	}
}

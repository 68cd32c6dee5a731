/*
 * Maps cell depth names to codes and bit sizes, reads and writes single cells in a block's bytes,
 * and deflates and inflates block bytes. getCell and setCell locate a cell by its index. Cells of
 * 8 bits or more sit at index times their byte width and are read in the buffer's byte order.
 * Cells of 1, 2 and 4 bits share bytes, with the first cell in the highest bits.
 */
package oracle.spatial.georaster.compress;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Cell depths, the cells of a block as bytes (big-endian, cells of under 8 bits packed from the
 * high bit down) and DEFLATE compression of blocks.
 */
public class Compressor {

	/**
	 * The two arrays are parallel: a depth's code indexes its bit size, so code 5, 16BIT_U, has 16
	 * bits.
	 */
	static final String[] CELL_DEPTHS = { "1BIT", "2BIT", "4BIT", "8BIT_U", "8BIT_S", "16BIT_U", "16BIT_S",
		"32BIT_U", "32BIT_S", "32BIT_REAL", "64BIT_REAL" };
	static final int[] CELL_BITS = { 1, 2, 4, 8, 8, 16, 16, 32, 32, 32, 64 };

	/** The code of the cell depth text, its place in the list above; -1 for an unknown one. */
	public static int getCellDepthCode(String cellDepth) {
		for (int i = 0; i < CELL_DEPTHS.length; i++)
			if (CELL_DEPTHS[i].equalsIgnoreCase(cellDepth))
				return i;
		return -1;
	}

	/** The bytes that count cells of the depth take. */
	public static int getByteCount(String cellDepth, long count) throws GeoRasterException {
		// Rounds up to whole bytes: 10 cells of 4BIT take (40 + 7) / 8 = 5 bytes, and 3 cells of
		// 1BIT take 1. An unknown depth throws -13464.
		return (int) ((count * CELL_BITS[code(cellDepth)] + 7) / 8);
	}

	public static double getCell(ByteBuffer data, String cellDepth, long index) throws GeoRasterException {
		int code = code(cellDepth);
		int bits = CELL_BITS[code];
		if (bits < 8) {
			// For 2BIT and index 5: bit 10 lies in byte 1 with shift 8 - 2 - 2 = 4, so the value
			// is the two bits just above the low four of byte 1.
			long bit = index * bits;
			int shift = 8 - bits - (int) (bit % 8);
			// The mask removes the sign bits that >> copies from a negative byte.
			return (data.get((int) (bit / 8)) >> shift) & ((1 << bits) - 1);
		}
		int at = (int) (index * (bits / 8));
		switch (code) {
			// Unsigned depths are masked to their width, so byte 0xFF reads as 255; signed depths
			// keep the sign and read -1.
			case 3:
				return data.get(at) & 0xff;
			case 4:
				return data.get(at);
			case 5:
				return data.getShort(at) & 0xffff;
			case 6:
				return data.getShort(at);
			case 7:
				// The long mask keeps values of 2^31 and above positive.
				return data.getInt(at) & 0xffffffffL;
			case 8:
				return data.getInt(at);
			case 9:
				return data.getFloat(at);
			default:
				return data.getDouble(at);
		}
	}

	public static void setCell(ByteBuffer data, String cellDepth, long index, double value) throws GeoRasterException {
		int code = code(cellDepth);
		int bits = CELL_BITS[code];
		if (bits < 8) {
			long bit = index * bits;
			int shift = 8 - bits - (int) (bit % 8);
			int at = (int) (bit / 8);
			// Clears the cell's bits in the byte, then ORs in the new value cut to its width,
			// leaving the neighbouring cells in the byte unchanged.
			int mask = ((1 << bits) - 1) << shift;
			data.put(at, (byte) ((data.get(at) & ~mask) | (((int) value << shift) & mask)));
			return;
		}
		int at = (int) (index * (bits / 8));
		switch (code) {
			case 3:
			case 4:
				// Casting through long and then narrowing keeps the low bits, so 255 and -1 both
				// store as 0xFF; fractions are dropped toward zero.
				data.put(at, (byte) (long) value);
				break;
			case 5:
			case 6:
				data.putShort(at, (short) (long) value);
				break;
			case 7:
			case 8:
				data.putInt(at, (int) (long) value);
				break;
			case 9:
				data.putFloat(at, (float) value);
				break;
			default:
				data.putDouble(at, value);
		}
	}

	public static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Loops until all the input is compressed, because one deflate call fills at most the 8 KB
		// buffer.
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * size is the expected uncompressed byte count. The loop stops once that many bytes are out or
	 * the stream ends, so a shorter stream leaves the rest of the result zero.
	 */
	public static byte[] inflate(byte[] data, int size) throws GeoRasterException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		byte[] result = new byte[size];
		try {
			int n = 0;
			while (n < size && !inflater.finished())
				n += inflater.inflate(result, n, size - n);
		} catch (DataFormatException e) {
			throw new GeoRasterException("-13464;corrupt DEFLATE block: " + e.getMessage());
		} finally {
			// Frees the inflater's native resources on success and on failure.
			inflater.end();
		}
		return result;
	}

	private static int code(String cellDepth) throws GeoRasterException {
		int code = getCellDepthCode(cellDepth);
		if (code < 0)
			throw new GeoRasterException("-13464;invalid cell depth " + cellDepth);
		return code;
	}
}

/*
 * Builds an image from the stored blocks of a raster object that overlap a requested row and
 * column window. getRasterImage reads the dimensions, block sizes, cell depth and compression from
 * the metadata, then queries the raster data table for the blocks covering the window. It decodes
 * each block as a JPEG or JP2 image, an inflated DEFLATE buffer or raw cells, and copies the
 * selected bands' cells into a pixel-interleaved raster. The colour model comes from the metadata
 * colormap when there is one, else from the band count. The raster needs its metadata and
 * connection set before the call.
 */
package oracle.spatial.georaster.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.compress.Compressor;

/**
 * Reads an area of a raster object's cells back from its raster data table into an image.
 */
public class GeoRasterImage {

	/** A nodata value, or range of values, mapped to another value, transparent if asked. */
	public static class NodataMapping {
		final double min, max;
		final Double value;
		final boolean transparent;

		public NodataMapping(double min, double max, Double value, boolean transparent) {
			// Orders the bounds, so (5, 2, ...) covers 2 to 5.
			this.min = Math.min(min, max);
			this.max = Math.max(min, max);
			this.value = value;
			this.transparent = transparent;
		}

		public NodataMapping(double nodata, Double value, boolean transparent) {
			this(nodata, nodata, value, transparent);
		}

		/**
		 * Both ends are inclusive; when min equals max only that exact value matches.
		 */
		boolean matches(double cell) {
			return cell >= min && cell <= max;
		}
	}

	private final JGeoRaster geor;
	/**
	 * Off by default, so 1, 2 and 4 bit cells are stretched over 0 to 255.
	 */
	private boolean keepValues = false;

	public GeoRasterImage(JGeoRaster geor) {
		this.geor = geor;
	}

	/** With keep values the image holds the cell values; without, cells under 8 bits are spread over 0 to 255. */
	public void setKeepValues(boolean keepValues) {
		this.keepValues = keepValues;
	}

	/**
	 * The cells of rows r0 to r1 and columns c0 to c1 (ends clamped to the raster) of the bands in
	 * layers ("0-2", "2,1,0": zero-based) at the pyramid level; area gets r0, c0, r1, c1 read.
	 */
	public RenderedImage getRasterImage(int level, long r0, long c0, long r1, long c1, String layers, long[] area) throws Exception {
		RasterInfo info = geor.getMetadataObject().getRasterInfo();
		// Only level 0 is read; any other level is -13414.
		if (level != 0)
			throw new GeoRasterException("-13414;pyramid level " + level + " does not exist");
		// These unbox, so rows and columns must be set in the metadata.
		long rows = info.getDimensionSize(0), cols = info.getDimensionSize(1);
		int bands = info.getDimensionSize(2) == null ? 1 : info.getDimensionSize(2).intValue();
		// Only the far ends are clamped: for a 100-row raster, asking for rows 90 to 500 reads 90
		// to 99. A start below 0 or past the clamped end is -13426.
		r1 = Math.min(r1, rows - 1);
		c1 = Math.min(c1, cols - 1);
		if (r0 < 0 || c0 < 0 || r0 > r1 || c0 > c1)
			throw new GeoRasterException("-13426;");
		int[] bandList = parseLayers(layers, bands);
		String depth = info.getCellDepth();
		int width = (int) (c1 - c0 + 1), height = (int) (r1 - r0 + 1);
		// One sample per selected band, pixel-interleaved: the scanline stride is bands times
		// width and band i sits at offset i.
		WritableRaster out = Raster.createWritableRaster(new PixelInterleavedSampleModel(dataType(depth), width, height,
			bandList.length, bandList.length * width, offsets(bandList.length)), null);
		// A raster without a band dimension is treated as one band in blocks of one band.
		long br = info.getBlockSize(0), bc = info.getBlockSize(1), bb = info.getDimensionSize(2) == null ? 1 : info.getBlockSize(2);
		int bits = Compressor.getByteCount(depth, 8); // eight cells take as many bytes as one cell has bits
		// For 2BIT without keepValues the scale is 255 / 3 = 85, so cell 3 becomes 255. Depths of
		// 8 bits or more keep their values.
		double scale = keepValues || bits >= 8 ? 1 : 255.0 / ((1 << bits) - 1);
		// The window's block numbers bound the query: rows 300 to 700 with 256-row blocks ask for
		// row blocks 1 to 2. Band blocks are filtered in the loop, not here.
		PreparedStatement ps = geor.getConnection().prepareStatement("SELECT BANDBLOCKNUMBER, ROWBLOCKNUMBER, COLUMNBLOCKNUMBER, RASTERBLOCK FROM "
			+ geor.getRasterDataTable() + " WHERE RASTERID = ? AND PYRAMIDLEVEL = ? AND ROWBLOCKNUMBER BETWEEN ? AND ? AND COLUMNBLOCKNUMBER BETWEEN ? AND ?");
		ps.setLong(1, geor.getRasterID().longValue());
		ps.setInt(2, level);
		ps.setLong(3, r0 / br);
		ps.setLong(4, r1 / br);
		ps.setLong(5, c0 / bc);
		ps.setLong(6, c1 / bc);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// Block numbers times block sizes give the block's first band-free row and column.
			long bandBlock = rs.getLong(1), rowStart = rs.getLong(2) * br, colStart = rs.getLong(3) * bc;
			byte[] bytes = rs.getBytes(4);
			String compression = info.getCompressionType();
			// JPEG and JP2 blocks are decoded as whole images and sampled by position and band;
			// any other block is a cell buffer.
			Raster image = compression.startsWith("JPEG") || compression.startsWith("JP2")
				? ImageIO.read(new ByteArrayInputStream(bytes)).getRaster() : null;
			ByteBuffer cells = image != null ? null : ByteBuffer.wrap(compression.equals("DEFLATE")
				? Compressor.inflate(bytes, Compressor.getByteCount(depth, br * bc * bb)) : bytes);
			for (int i = 0; i < bandList.length; i++) {
				// b is the band's place within this band block; bands this block does not hold are
				// skipped, so each band is filled from the block that holds it.
				long b = bandList[i] - bandBlock * bb;
				if (b < 0 || b >= bb)
					continue;
				// Visits only the overlap of the window and this block.
				for (long r = Math.max(r0, rowStart); r <= Math.min(r1, rowStart + br - 1); r++)
					for (long c = Math.max(c0, colStart); c <= Math.min(c1, colStart + bc - 1); c++) {
						double v = image != null ? image.getSampleDouble((int) (c - colStart), (int) (r - rowStart), (int) b)
							: Compressor.getCell(cells, depth, (b * br + r - rowStart) * bc + c - colStart);
						// Output band i is the i-th band listed in layers, so "2,1,0" reverses the
						// band order.
						out.setSample((int) (c - c0), (int) (r - r0), i, v * scale);
					}
			}
		}
		rs.close();
		ps.close();
		// Reports the clamped window back to the caller.
		area[0] = r0;
		area[1] = c0;
		area[2] = r1;
		area[3] = c1;
		GeorColormap palette = geor.getMetadataObject().getColormap();
		// With a colormap the image uses its palette; otherwise it uses the band-count colour
		// model.
		return new BufferedImage(palette != null ? palette.getIndexColorModel() : colorModel(bandList.length, out.getDataBuffer().getDataType()),
			out, false, null);
	}

	/** "0-2,4" to {0, 1, 2, 4}; a band the raster does not have is -13410. */
	private static int[] parseLayers(String layers, int bands) throws GeoRasterException {
		// Parentheses are dropped and each comma part is a single band or a from-to range, so
		// "(0-2,4)" gives 0, 1, 2, 4. Repeated bands are kept. A bad number, a reversed range, a
		// band outside 0 to bands - 1 or a part with two dashes is -13410.
		List<Integer> list = new ArrayList<Integer>();
		try {
			for (String part : layers.replace("(", "").replace(")", "").split(",")) {
				String[] range = part.trim().split("-");
				int from = Integer.parseInt(range[0].trim()), to = Integer.parseInt(range[range.length - 1].trim());
				for (int b = from; b <= to; b++)
					list.add(b);
				if (from > to || from < 0 || to >= bands || range.length > 2)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new GeoRasterException("-13410;");
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	static int[] offsets(int bands) {
		int[] offsets = new int[bands];
		for (int i = 0; i < bands; i++)
			offsets[i] = i;
		return offsets;
	}

	/**
	 * Depths under 16 bits, and unknown ones, give byte samples; both 32-bit integer depths use
	 * int.
	 */
	static int dataType(String cellDepth) {
		switch (Compressor.getCellDepthCode(cellDepth)) {
			case 5:
				return DataBuffer.TYPE_USHORT;
			case 6:
				return DataBuffer.TYPE_SHORT;
			case 7:
			case 8:
				return DataBuffer.TYPE_INT;
			case 9:
				return DataBuffer.TYPE_FLOAT;
			case 10:
				return DataBuffer.TYPE_DOUBLE;
			default:
				return DataBuffer.TYPE_BYTE;
		}
	}

	/** Grey for one or two bands, RGB for three or four; the second or fourth band alpha. */
	static ComponentColorModel colorModel(int bands, int dataType) {
		ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		boolean alpha = bands == 2 || bands == 4;
		// Alpha, when present, is not premultiplied.
		return new ComponentColorModel(cs, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
	}
}

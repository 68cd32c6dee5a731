/*
 * Writes images into a GeoRaster object. load wraps the object's STRUCT in a JGeoRaster, and the
 * setters fix compression, quality, blocking, SRID and spatial extent. store or storeFromStream
 * then builds the metadata, inserts each block at pyramid level 0 into the raster data table,
 * applies the SRS and SRID, and returns the object as a STRUCT. Settings must be set before the
 * store call that reads them. For several objects, the array form of load and moveToNextImageJP2
 * step through them, clearing the old blocks of each next object.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.media.jai.codec.SeekableStream;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.spatial.georaster.compress.Compressor;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Loads a raster object, stores images into its raster data table block by block with the
 * storage settings, and writes its metadata back into the object.
 */
public class JGeoRasterAdapter {

	/**
	 * Replaced on every load; the metadata and raster data table getters all read through it, so
	 * they need a load first.
	 */
	public JGeoRaster m_jgeor;
	/**
	 * When set, blockSize keeps the number of blocks but evens out their sizes.
	 */
	public boolean optimizeBlock = false;

	/**
	 * Objects given to the array form of load; m_index is the one currently loaded.
	 */
	private STRUCT[] m_structs;
	private int m_index;
	/**
	 * NONE, DEFLATE and JPEG-F drive encodeBlock; storeFromStream with keep sets the format name
	 * plus -F.
	 */
	private String m_compression = "NONE";
	/**
	 * JPEG quality as a percentage; divided by 100 for the encoder and also written into the
	 * metadata.
	 */
	private int m_quality = 75;
	private float m_ratio = 0;
	private String m_colorSpace;
	private boolean m_geotiff = false, m_gtfRaster = true, m_spExt = false, m_mustBlock = false;
	/**
	 * Block sizes in columns, rows and bands; a value of 0 or less, as the -1 defaults, leaves
	 * that dimension in one block.
	 */
	private int m_blockSizeX = -1, m_blockSizeY = -1, m_blockSizeB = -1;
	/**
	 * 0 means no SRID, and setValsWFOnly then leaves the metadata alone.
	 */
	private int m_srid = 0;
	private int m_exptStartPixX = 0, m_exptStartPixY = 0;

	public JGeoRasterAdapter load(STRUCT geor, Connection conn, boolean forUpdate, boolean serverside) throws GeoRasterException {
		m_jgeor = new JGeoRaster(geor);
		m_jgeor.setConnection(conn);
		// Returns this so calls can be chained.
		return this;
	}

	/** Loads the first of the objects; moveToNextImageJP2 moves on to the next. */
	public JGeoRasterAdapter load(STRUCT[] geor, Connection conn, boolean forUpdate, boolean serverside) throws GeoRasterException {
		m_structs = geor;
		m_index = 0;
		// An empty array fails on geor[0].
		return load(geor[0], conn, forUpdate, serverside);
	}

	public void moveToNextImageJP2(Connection conn, boolean serverside) throws GeoRasterException, SQLException {
		// Does nothing when the array form of load was not used or the last object is already
		// loaded.
		if (m_structs != null && ++m_index < m_structs.length) {
			load(m_structs[m_index], conn, false, serverside);
			// The newly loaded object's blocks are deleted so the next store starts with no rows
			// for that raster id.
			overwriteHandler(conn);
		}
	}

	/** Deletes the object's blocks from its raster data table. */
	public void overwriteHandler(Connection conn) throws SQLException {
		// Removes rows at every pyramid level, not only level 0.
		PreparedStatement ps = conn.prepareStatement("DELETE FROM " + getRasterDataTable() + " WHERE RASTERID = ?");
		ps.setLong(1, getRasterIdNumber().longValue());
		ps.executeUpdate();
		ps.close();
	}

	public STRUCT store(Connection conn, RenderedImage image, GeoRasterSRSAdapter srs, STRUCT geor) throws Exception {
		return store(conn, image, srs, geor, null);
	}

	/**
	 * Stores the image in the stream: with keep, the file as it is as one block compressed
	 * format + "-F"; without, decoded and stored as any image.
	 */
	public STRUCT storeFromStream(Connection conn, SeekableStream stream, GeoRasterSRSAdapter srs, STRUCT geor,
			String format, boolean keep) throws Exception {
		// Rewinds so the whole file is read, whatever was read before.
		stream.seek(0);
		byte[] file = stream.readAllBytes();
		// The file is decoded even when kept, since store takes the sizes, bands, cell depth and
		// colormap from the image.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null)
			throw new GeoRasterException("-13464;The input " + format + " image could not be decoded.");
		if (!keep)
			return store(conn, image, srs, geor, null);
		m_compression = format + "-F";
		// With blocking off every dimension is one block, so the loop in store inserts the kept
		// file exactly once.
		m_mustBlock = false;
		return store(conn, image, srs, geor, file);
	}

	private STRUCT store(Connection conn, RenderedImage image, GeoRasterSRSAdapter srs, STRUCT geor, byte[] whole) throws Exception {
		load(geor, conn, false, false);
		Raster raster = image.getData();
		int rows = raster.getHeight(), cols = raster.getWidth(), bands = raster.getNumBands();
		String depth = cellDepth(raster.getSampleModel());
		// A kept file skips this check, since its bytes are stored as they are.
		if (m_compression.equals("JPEG-F") && whole == null && (!depth.equals("8BIT_U") || (bands != 1 && bands != 3)))
			throw new GeoRasterException("-13466; Number of bands or cell depth not supported for JPEG compression");
		// Ordered rows, columns, bands, matching block[0], block[1] and block[2] in encodeBlock.
		long[] block = { blockSize(rows, m_blockSizeY), blockSize(cols, m_blockSizeX), blockSize(bands, m_blockSizeB) };
		// JPEG-F tiles are grey or 3-byte BGR images, so all bands go into one band block.
		if (m_compression.equals("JPEG-F"))
			block[2] = bands;
		JGeoRasterMeta meta = new JGeoRasterMeta();
		if (bands == 3)
			meta.getObjectInfo().setDefaultRGB(1, 2, 3);
		if (image.getColorModel() instanceof IndexColorModel)
			meta.setColormap(new GeorColormap((IndexColorModel) image.getColorModel()));
		RasterInfo info = meta.getRasterInfo();
		info.setCellDepth(depth);
		info.setDimension(0, rows, block[0]);
		info.setDimension(1, cols, block[1]);
		// A single-band image gets no band dimension; getNumBands then reports 1.
		if (bands > 1)
			info.setDimension(2, bands, block[2]);
		info.setBlocking(m_mustBlock ? "REGULAR" : "NONE");
		// Only JPEG-F records a quality.
		info.setCompression(m_compression, m_compression.equals("JPEG-F") ? Integer.valueOf(m_quality) : null);
		m_jgeor.setMetadataObject(meta);

		PreparedStatement ps = conn.prepareStatement("INSERT INTO " + getRasterDataTable()
			+ " (RASTERID, PYRAMIDLEVEL, BANDBLOCKNUMBER, ROWBLOCKNUMBER, COLUMNBLOCKNUMBER, RASTERBLOCK) VALUES (?, 0, ?, ?, ?, ?)");
		// Blocks run band block, then row block, then column block, each up to ceil(size / block);
		// e.g. 1000 rows in blocks of 256 give row blocks 0 to 3.
		for (int bb = 0; bb * block[2] < bands; bb++)
			for (int rb = 0; rb * block[0] < rows; rb++)
				for (int cb = 0; cb * block[1] < cols; cb++) {
					ps.setLong(1, getRasterIdNumber().longValue());
					ps.setInt(2, bb);
					ps.setInt(3, rb);
					ps.setInt(4, cb);
					// A kept file is inserted whole in place of encoded cells.
					ps.setBytes(5, whole != null ? whole : encodeBlock(raster, depth, block, rb, cb, bb));
					ps.executeUpdate();
				}
		ps.close();
		// The SRS and then the SRID are applied after the blocks and before the object becomes a
		// STRUCT, so the footprint built in store(conn) sees them.
		if (srs != null)
			setSRS(srs);
		setValsWFOnly(conn);
		return store(conn);
	}

	/** A block's cells in band, row, column order, padded with zeros, then compressed. */
	private byte[] encodeBlock(Raster raster, String depth, long[] block, int rb, int cb, int bb) throws Exception {
		// First row, column and band of the block; the ends below are cut at the image edge, so an
		// edge block holds fewer real cells than its size.
		int r0 = (int) (rb * block[0]), c0 = (int) (cb * block[1]), b0 = (int) (bb * block[2]);
		int r1 = (int) Math.min(raster.getHeight(), r0 + block[0]), c1 = (int) Math.min(raster.getWidth(), c0 + block[1]);
		int b1 = (int) Math.min(raster.getNumBands(), b0 + block[2]);
		// The tile is a full block, so edge tiles are padded with zero (black) pixels.
		if (m_compression.equals("JPEG-F")) {
			BufferedImage tile = new BufferedImage((int) block[1], (int) block[0],
				block[2] == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
			// getMinX and getMinY are added because the raster from getData need not start at 0,0.
			for (int b = b0; b < b1; b++)
				for (int r = r0; r < r1; r++)
					for (int c = c0; c < c1; c++)
						tile.getRaster().setSample(c - c0, r - r0, b - b0, raster.getSample(c + raster.getMinX(), r + raster.getMinY(), b));
			return encodeJPEG(tile, m_quality / 100f);
		}
		// Sized for a full block so unused cells stay zero; Compressor.getByteCount turns the cell
		// count into bytes for the depth.
		ByteBuffer data = ByteBuffer.allocate(Compressor.getByteCount(depth, block[0] * block[1] * block[2]));
		// Cells go in band, row, column order inside the block; e.g. in a 256 × 256 block, band 0,
		// row 1, column 2 is index 258.
		for (int b = b0; b < b1; b++)
			for (int r = r0; r < r1; r++)
				for (int c = c0; c < c1; c++)
					Compressor.setCell(data, depth, ((b - b0) * block[0] + (r - r0)) * block[1] + (c - c0),
						raster.getSampleDouble(c + raster.getMinX(), r + raster.getMinY(), b));
		// Any compression name other than DEFLATE or JPEG-F stores the cells unencoded.
		return m_compression.equals("DEFLATE") ? Compressor.deflate(data.array()) : data.array();
	}

	static byte[] encodeJPEG(RenderedImage image, float quality) throws Exception {
		// Takes the first JPEG writer ImageIO lists; quality runs from 0 to 1.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(image, null, null), param);
		// Closing the image stream flushes it into out before its bytes are taken.
		ios.close();
		writer.dispose();
		return out.toByteArray();
	}

	/** The block size for a dimension of size cells: all of it unless blocking asks for less. */
	private long blockSize(long size, int asked) {
		// An asked size is used only with blocking on and when positive, and never exceeds the
		// dimension.
		long block = m_mustBlock && asked > 0 ? Math.min(asked, size) : size;
		if (optimizeBlock) {
			// Example: size 1000 and block 256 give 4 blocks and then a block of 250, so the last
			// block is not mostly padding.
			long count = (size + block - 1) / block;
			block = (size + count - 1) / count;
		}
		return block;
	}

	private static String cellDepth(SampleModel sm) {
		switch (sm.getDataType()) {
			case DataBuffer.TYPE_BYTE:
				int bits = sm.getSampleSize(0);
				// Packed depths are told apart by the bit size of band 0; any other byte size
				// counts as 8BIT_U.
				return bits == 1 ? "1BIT" : bits == 2 ? "2BIT" : bits == 4 ? "4BIT" : "8BIT_U";
			case DataBuffer.TYPE_USHORT:
				return "16BIT_U";
			case DataBuffer.TYPE_SHORT:
				return "16BIT_S";
			case DataBuffer.TYPE_INT:
				return "32BIT_S";
			case DataBuffer.TYPE_FLOAT:
				return "32BIT_REAL";
			// Double and any other data type map to 64BIT_REAL.
			default:
				return "64BIT_REAL";
		}
	}

	/** Writes the SRID set into the georeferencing of the object, which keeps its cells. */
	public void setValsWFOnly(Connection conn) {
		// Does nothing without metadata, georeferencing or a non-zero SRID.
		SpatialReferenceInfo sri = getMetadataObject() == null ? null : getMetadataObject().getSpatialReferenceInfo();
		if (sri != null && m_srid != 0)
			sri.setModelSRID(m_srid);
	}

	/** The raster object with its metadata, and its footprint when spatialextent=true. */
	public STRUCT store(Connection conn) throws Exception {
		// The footprint is built only when spatial extent was asked for and metadata exists.
		if (m_spExt && getMetadataObject() != null)
			m_jgeor.setSpatialExtent(footprint(conn));
		return m_jgeor.toSTRUCT();
	}

	/** The polygon of the cells' outer edges, in model coordinates when the object is georeferenced. */
	private STRUCT footprint(Connection conn) throws Exception {
		Dimension size = getGeometricDimension();
		// Corners as row, column pairs on the outer cell edges, the ring closed by repeating the
		// first; e.g. 100 rows by 200 columns give (-0.5,-0.5), (-0.5,199.5), (99.5,199.5),
		// (99.5,-0.5).
		double[][] corners = { { -0.5, -0.5 }, { -0.5, size.width - 0.5 }, { size.height - 0.5, size.width - 0.5 },
			{ size.height - 0.5, -0.5 }, { -0.5, -0.5 } };
		SpatialReferenceInfo sri = getMetadataObject().getSpatialReferenceInfo();
		GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter().getSRS(m_jgeor);
		// The six coefficients from calcSRS are used only with a functional fitting model and
		// isAffineTrans returning 0; otherwise the polygon stays in cell space.
		double[] wf = sri != null && sri.getFunctionalFittingModel() != null && srs.isAffineTrans() == 0 ? srs.calcSRS(0, 0) : null;
		Object[] ordinates = new Object[corners.length * 2];
		for (int i = 0; i < corners.length; i++) {
			double r = corners[i][0], c = corners[i][1];
			// x = wf[0]·column + wf[2]·row + wf[4] and y = wf[1]·column + wf[3]·row + wf[5]; in
			// cell space the ordinates are the row, then the column.
			ordinates[2 * i] = new NUMBER(wf == null ? r : wf[0] * c + wf[2] * r + wf[4]);
			ordinates[2 * i + 1] = new NUMBER(wf == null ? c : wf[1] * c + wf[3] * r + wf[5]);
		}
		// Type 2003 with element info 1, 1003, 1 is a two-dimensional polygon with one exterior
		// ring of straight lines; the SRID is set only for a georeferenced result with a non-zero
		// model SRID.
		return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn), conn, new Object[] {
			new NUMBER(2003), wf == null || sri.getModelSRID() == 0 ? null : new NUMBER(sri.getModelSRID()), null,
			new ARRAY(new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn), conn, new Object[] { new NUMBER(1), new NUMBER(1003), new NUMBER(1) }),
			new ARRAY(new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn), conn, ordinates) });
	}

	/** Writes the one block of the pyramid level as it is stored. */
	public void exportNodecomp(Connection conn, int pLevel, OutputStream out) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT RASTERBLOCK FROM " + getRasterDataTable()
			+ " WHERE RASTERID = ? AND PYRAMIDLEVEL = ?");
		ps.setLong(1, getRasterIdNumber().longValue());
		ps.setInt(2, pLevel);
		ResultSet rs = ps.executeQuery();
		try {
			// Only the first block the query returns is written; none at all gives -13414.
			if (!rs.next())
				throw new GeoRasterException("-13414;pyramid level " + pLevel + " not found");
			out.write(rs.getBytes(1));
		} finally {
			rs.close();
			ps.close();
		}
	}

	public void setSRS(GeoRasterSRSAdapter srs) {
		srs.setSRS(m_jgeor);
	}

	public JGeoRasterMeta getMetadataObject() {
		return m_jgeor.getMetadataObject();
	}

	public NUMBER getRasterIdNumber() {
		return m_jgeor.getRasterID();
	}

	public String getRasterDataTable() {
		return m_jgeor.getRasterDataTable();
	}

	public String getCellDepthText() {
		return getMetadataObject().getRasterInfo().getCellDepth();
	}

	public int getNumBands() {
		Long bands = getMetadataObject().getRasterInfo().getDimensionSize(2);
		// A raster without a band dimension counts as one band.
		return bands == null ? 1 : bands.intValue();
	}

	/** Width: columns, height: rows. */
	public Dimension getGeometricDimension() {
		RasterInfo info = getMetadataObject().getRasterInfo();
		return new Dimension(info.getDimensionSize(1).intValue(), info.getDimensionSize(0).intValue());
	}

	public int getSRID() {
		return m_srid;
	}

	public void setSRID(int v) {
		m_srid = v;
	}

	public String getCompressionFormat() {
		return m_compression;
	}

	public void setCompressionFormat(String v) {
		m_compression = v;
	}

	public void setCompressionQuality(int v) {
		m_quality = v;
	}

	public float getCompressionRatio() {
		return m_ratio;
	}

	public void setCompressionRatio(float v) {
		m_ratio = v;
	}

	public String getJP2ColorSpace() {
		return m_colorSpace;
	}

	public void setJP2ColorSpace(String v) {
		m_colorSpace = v;
	}

	public boolean isGeotiff() {
		return m_geotiff;
	}

	public void setIsGeotiff(boolean v) {
		m_geotiff = v;
	}

	public boolean getGtfRaster() {
		return m_gtfRaster;
	}

	public void setGtfRaster(boolean v) {
		m_gtfRaster = v;
	}

	public void setSpExtFlag(boolean v) {
		m_spExt = v;
	}

	public boolean getMustBlock() {
		return m_mustBlock;
	}

	public void setMustBlock(boolean v) {
		m_mustBlock = v;
	}

	public int getBlockSizeX() {
		return m_blockSizeX;
	}

	public void setBlockSizeX(int v) {
		m_blockSizeX = v;
	}

	public int getBlockSizeY() {
		return m_blockSizeY;
	}

	public void setBlockSizeY(int v) {
		m_blockSizeY = v;
	}

	public int getBlockSizeB() {
		return m_blockSizeB;
	}

	public void setBlockSizeB(int v) {
		m_blockSizeB = v;
	}

	public int getExptStartPixX() {
		return m_exptStartPixX;
	}

	public void setExptStartPixX(int v) {
		m_exptStartPixX = v;
	}

	public int getExptStartPixY() {
		return m_exptStartPixY;
	}

	public void setExptStartPixY(int v) {
		m_exptStartPixY = v;
	}
}

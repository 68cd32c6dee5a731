/*
 * Helpers the rasterio tests share: connect opens the default connection and creates the block
 * table RDT, newRaster builds SDO_GEORASTER objects that point at RDT under fresh ids, blockCount
 * and block read back by that id the blocks the code under test wrote, and file and imageFile make
 * temporary input files.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/** The database, raster objects and files that the tests share. */
class RasterTestSupport {

	/**
	 * Shared by every test in the JVM and never reset, so each raster gets its own RASTERID and
	 * blocks that earlier tests left in RDT are not counted or read.
	 */
	static int nextId = 1;

	static Connection connect() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:default:connection:");
		// IF NOT EXISTS lets every test call connect; rows already in RDT stay.
		conn.createStatement().execute("CREATE TABLE IF NOT EXISTS RDT (RASTERID INT, PYRAMIDLEVEL INT, BANDBLOCKNUMBER INT, "
			+ "ROWBLOCKNUMBER INT, COLUMNBLOCKNUMBER INT, RASTERBLOCK BLOB)");
		GeoRasterAdapter.serverside = false;
		return conn;
	}

	/** A new raster object: type 20001, table RDT, a new id, no metadata. */
	static STRUCT newRaster(Connection conn) {
		// Attribute 3 holds the id that blockCount and block filter on, and attribute 4 the
		// metadata that meta reads.
		return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn), conn,
			new Object[] { new NUMBER(20001), null, "RDT", new NUMBER(nextId++), null });
	}

	static JGeoRasterMeta meta(STRUCT geor) throws Exception {
		return new JGeoRasterMeta((String) geor.getAttributes()[4]);
	}

	static String file(String suffix, String text) throws Exception {
		File f = File.createTempFile("raster", suffix);
		f.deleteOnExit();
		if (text != null)
			Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	static String imageFile(RenderedImage image, String format) throws Exception {
		String path = file("." + format, null);
		ImageIO.write(image, format, new File(path));
		return path;
	}

	/** The number of blocks the object has in the raster data table. */
	static int blockCount(Connection conn, STRUCT geor) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM RDT WHERE RASTERID = " + geor.getAttributes()[3]);
		// COUNT(*) always returns one row, 0 when the raster has no blocks.
		rs.next();
		return rs.getInt(1);
	}

	/** The object's block by band, row and column block number, inflated to inflatedSize bytes when above 0. */
	static ByteBuffer block(Connection conn, STRUCT geor, int band, int row, int column, int inflatedSize) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT RASTERBLOCK FROM RDT WHERE RASTERID = ? AND BANDBLOCKNUMBER = ? "
			+ "AND ROWBLOCKNUMBER = ? AND COLUMNBLOCKNUMBER = ?");
		ps.setInt(1, ((NUMBER) geor.getAttributes()[3]).intValue());
		ps.setInt(2, band);
		ps.setInt(3, row);
		ps.setInt(4, column);
		ResultSet rs = ps.executeQuery();
		rs.next();
		byte[] bytes = rs.getBytes(1);
		// The block is read as zlib data; if it inflates to fewer than inflatedSize bytes the rest
		// stays zero. For example, a 2 by 2 block of 16-bit cells needs 8.
		if (inflatedSize > 0) {
			Inflater inflater = new Inflater();
			inflater.setInput(bytes);
			bytes = new byte[inflatedSize];
			inflater.inflate(bytes);
		}
		return ByteBuffer.wrap(bytes);
	}
}

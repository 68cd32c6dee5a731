package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import com.sun.media.jai.codec.SeekableStream;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.geotiff.GeorGtfParser;
import oracle.sql.BLOB;

/**
 * Reads GeoTIFF georeferencing into an srs adapter and writes images as GeoTIFF with it.
 */
public abstract class GeoRasterGeoTIFFInterface {

	protected SeekableStream inStream;
	protected Connection conn;
	protected GeoRasterSRSAdapter jgrsrs;

	public abstract void parseGeotiff() throws SQLException, GeoRasterException, IOException;

	public abstract void writeGeotiff(RenderedImage image, String outFile, int row, int column) throws Exception;

	public abstract void writeGeotiff(RenderedImage image, BLOB outBlob, int row, int column) throws Exception;

	/** A GeoTIFF parser over the stream (null for export); -13498 when the GeoTIFF plugin is missing. */
	public static GeoRasterGeoTIFFInterface getInstance(SeekableStream stream, Connection conn, GeoRasterSRSAdapter srs)
			throws GeoRasterException {
		return new GeorGtfParser(stream, conn, srs);
	}
}

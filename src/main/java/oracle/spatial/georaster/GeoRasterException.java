package oracle.spatial.georaster;

/**
 * An error of the raster library; its message is "-NNNNN;text".
 */
public class GeoRasterException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeoRasterException(String message) {
		super(message);
	}
}

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.georaster.rasterio.GeoRasterAdapter;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * What a client program does with the library: imports an image file, with an optional world
 * file or DGRPC header, into a new raster object, prints its metadata and exports it to an image
 * file (with a header file of the format given beside it).
 *
 * Arguments: format imageFile headerFormat headerFile[,srid] storageParam outFormat outFile subsetParam
 * ("-" for a header format, header file, storage or subset parameter that is not given).
 */
public class GeoRasterExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 8) {
			System.err.println("usage: format imageFile headerFormat headerFile[,srid] storageParam outFormat outFile subsetParam");
			System.exit(2);
		}
		String[] a = new String[8];
		for (int i = 0; i < 8; i++)
			a[i] = args[i].equals("-") ? null : args[i];
		Connection conn = DriverManager.getConnection("jdbc:default:connection:");
		conn.createStatement().execute("CREATE TABLE IF NOT EXISTS RDT_1 (RASTERID NUMBER, PYRAMIDLEVEL NUMBER, BANDBLOCKNUMBER NUMBER, "
			+ "ROWBLOCKNUMBER NUMBER, COLUMNBLOCKNUMBER NUMBER, RASTERBLOCK BLOB)");
		STRUCT geor = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn), conn,
			new Object[] { new NUMBER(20001), null, "RDT_1", new NUMBER(1), null });
		geor = GeoRasterAdapter.loadFromFile(a[0], a[1], a[2], a[3], a[4], geor, conn);
		if (geor == null)
			System.exit(1);
		System.out.println(geor.getAttributes()[4]);
		File out = new File(a[6]);
		out.delete();
		GeoRasterAdapter.exportFromDB(a[5], a[6], a[2], a[2] == null ? null : a[6], a[7], geor, conn);
		if (out.isFile())
			System.out.println("exported to " + a[6]);
	}
}

/*
 * Converts between GeoTIFF georeferencing and the database's spatial reference systems, in both
 * directions, calling the GeoTIFF/XTIFF plugin classes only through reflection. On read,
 * parseGeotiff opens directory 0 of the inherited input stream. findGeotiffSRID then turns its
 * geokeys into the arguments of mdsys.sdo_cs.find_srid, and gtfCoordTrans2jgrSRS turns the
 * transformation matrix, pixel scale or tiepoints into six affine terms for the srs adapter. On
 * write, calcGeotiffMetadata stores a 4x4 matrix built from the adapter, and deriveGeoKeys adds
 * geokeys read from the coordinate system tables for the adapter's SRID. Both paths share the
 * inherited connection and srs adapter, and both need the plugin classes loaded first, by a
 * constructor or by initPluginClasses.
 */
package oracle.spatial.georaster.geotiff;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.rasterio.GeoRasterGeoTIFFInterface;
import oracle.spatial.georaster.rasterio.GeoRasterSRSAdapter;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * GeorGtfParser reads and builds the geotiff metadata for 
 * a specific geotiff image.
 */
public class GeorGtfParser extends GeoRasterGeoTIFFInterface {
	
	/**
	 * Fully qualified names handed to Class.forName when the plugin classes are loaded; they are
	 * public and not final, so changing one before construction changes which class is loaded.
	 */
	public static String GEOTIFF_FACTORY = "org.geotiff.image.jai.GeoTIFFFactory";
	public static String GEOTIFF_DIRECTORY = "org.geotiff.image.jai.GeoTIFFDirectory";
	public static String XTIFF_DIRECTORY = "org.libtiff.jai.codec.XTIFFDirectory";
	public static String XTIFF_FIELD = "org.libtiff.jai.codec.XTIFFField";
	public static String KEY_REGISTRY = "org.geotiff.image.KeyRegistry";
	
	/**
	 * Set by both constructors or by initPluginClasses and used for every reflective lookup below;
	 * xtffldClass also supplies the TIFF_SHORT and TIFF_DOUBLE type constants.
	 */
	private Class gtfDirClass;
	private Class xtffldClass;
	private Class keyRegistryClass;
	private Class xtfDirClass;
	private Class gtfFactoryClass;
	
	// Oracle Spatial version read from the database
	private String dbVersion;

	/**
	 * Construct a new GeorGtfParser object and load the GeoTIFF/XTIFF plugin classes.
	 * @param inStream a stream containing the content of the input image file.
	 * @param conn a database connection.
	 * @param jgrsrs an object storing the srs information.
	 */
	public GeorGtfParser(SeekableStream inStream, Connection conn, 
			GeoRasterSRSAdapter jgrsrs) throws GeoRasterException {
		
		this.inStream = inStream;
		this.conn = conn;
		this.jgrsrs = jgrsrs;
		// Same loading as initPluginClasses; the first missing class stops loading and becomes a
		// -13498 GeoRasterException, so a parser that was built holds all five classes.
		try {
			this.gtfDirClass = Class.forName(GEOTIFF_DIRECTORY);
			this.xtffldClass = Class.forName(XTIFF_FIELD);
			this.keyRegistryClass = Class.forName(KEY_REGISTRY);
			this.xtfDirClass = Class.forName(XTIFF_DIRECTORY); 
			this.gtfFactoryClass = Class.forName(GEOTIFF_FACTORY);
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		}
	}
	
	/**
	 * Construction fails unless all five classes load, so these getters return non-null Class
	 * objects on any constructed parser.
	 */
	public Class getGtfDirClass() {
		return gtfDirClass;
	}
	
	public Class getXtfDirClass() {
		return xtfDirClass;
	}
	
	public Class getGtfFactoryClass() {
		return gtfFactoryClass;
	}
	/**
	 * Encode the given java image into a GeoTIFF file.
	 * @param image the java image object to be encoded in a geotiff image.
	 * @param outFile output file path.
	 * @throws SQLException
	 * @throws IOException in case of I/O error.
	 * @throws GeoRasterException
	 * @throws Exception 
	 */
	@Override
	public void writeGeotiff(RenderedImage image, String outFile, int row, int column) throws IOException, SQLException, GeoRasterException, Exception {
		// All encoding happens inside the GeoTIFFWriter constructor, which receives this parser
		// together with the row and column.
		new GeoTIFFWriter(image, outFile, this, row, column);
	}
	
	/**
	 * Encode the given java image into a GeoTIFF image.
	 * @param image a java image object.
	 * @param outBlob Blob column for storing the generated GeoTIFF image. 
	 * @throws SQLException
	 * @throws IOException in case of I/O error.
	 * @throws GeoRasterException
	 * @throws Exception 
	 */
	@Override
	public void writeGeotiff(RenderedImage image, BLOB outBlob, int row, int column) throws IOException, SQLException, GeoRasterException, Exception {
		// Same delegation as the file variant, with the BLOB as the target.
		new GeoTIFFWriter(image, outBlob, this, row, column);
	}
	
	/**
	 * Construct a parser without stream or connection and load the plugin classes.
	 * @throws GeoRasterException when the GeoTIFF/XTIFF libraries are not found
	 */
	public GeorGtfParser() throws GeoRasterException {
		
		// Unlike the other constructor this one does not assign the stream, connection or srs
		// adapter, so parseGeotiff and calcGeotiffMetadata, which read them, need them set before
		// they are called.
		initPluginClasses();
	}
	
	/**
	 * Can be called again to reload the classes; a ClassNotFoundException becomes a -13498
	 * GeoRasterException, and the fields assigned before the failing one keep their new values.
	 */
	public void initPluginClasses() throws GeoRasterException {
		try {
			this.gtfDirClass = Class.forName(GEOTIFF_DIRECTORY);
			this.xtffldClass = Class.forName(XTIFF_FIELD);
			this.keyRegistryClass = Class.forName(KEY_REGISTRY);
			this.xtfDirClass = Class.forName(XTIFF_DIRECTORY); 
			this.gtfFactoryClass = Class.forName(GEOTIFF_FACTORY);
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		}
	}
	
	/**
	 * Fill up the GeoTIFF directory with the transformation matrix and geokeys.
	 * @param row value passed to the srs calculation.
	 * @param column value passed to the srs calculation.
	 * @param gtfdir the GeoTIFF directory object.
	 * @throws SQLException
	 * @throws GeoRasterException
	 * @throws Exception 
	 */
	public Object calcGeotiffMetadata(int row, int column, Object gtfdir) throws SQLException, GeoRasterException, Exception {
		// setTransformationMatrix(double[]) is resolved before any database work, so a plugin
		// without it fails with -13498 before a statement is prepared.
		Class[] setTxMatParam = new Class[1];
		Method setTxMatMethod = null;
		try {
			setTxMatParam[0] = double[].class;
			setTxMatMethod = gtfDirClass.getMethod("setTransformationMatrix", setTxMatParam);
		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		}
		// calcOutputMatrix returns 16 values in row-major order, and they are copied element by
		// element into a double[] created through java.lang.reflect.Array.
		double[] outputMatrix = this.calcOutputMatrix(row, column);
		Object txMatrix = java.lang.reflect.Array.newInstance(double.class, outputMatrix.length);
		for (int i = 0; i < outputMatrix.length; i++) {
			java.lang.reflect.Array.setDouble(txMatrix,  i, outputMatrix[i]);
		}
		Object[] methodParams = new Object[1];
		methodParams[0] = txMatrix;
        OracleCallableStatement  cstmt = null;
		
		try {
			// The matrix is stored on gtfdir before the statement is prepared, so a later failure
			// in the geokey lookup still leaves the matrix set.
			setTxMatMethod.invoke(gtfdir, methodParams);
			// The block reads the coordinate system of bind 1, then its geographic base
			// (source_geog_srid, or the srid itself when that is null), the base's datum and
			// ellipsoid, the largest method id of the projection conversion, and every parameter
			// of that conversion as an epsg_params collection. Binds 2 to 12 return these in that
			// order. A select into that finds no row raises an error, which reaches Java as
			// SQLException.
			cstmt = (OracleCallableStatement) conn.prepareCall(
					"declare\n"+
					"crs mdsys.sdo_coord_ref_sys%rowtype;\n"+
					"geog mdsys.sdo_coord_ref_sys%rowtype;\n"+
					"dat mdsys.sdo_datums%rowtype;\n"+
					"ell mdsys.sdo_ellipsoids%rowtype;\n"+
					"method NUMBER;\n"+
					"params mdsys.epsg_params;\n"+
					"begin\n"+
					"select * into crs from mdsys.sdo_coord_ref_sys where srid = ?;\n"+
					"select * into geog from mdsys.sdo_coord_ref_sys where srid = nvl(crs.source_geog_srid, crs.srid);\n"+
					"select * into dat from mdsys.sdo_datums where datum_id = geog.datum_id;\n"+
					"select * into ell from mdsys.sdo_ellipsoids where ellipsoid_id = dat.ellipsoid_id;\n"+
					"select max(coord_op_method_id) into method from mdsys.sdo_coord_ops where coord_op_id = crs.projection_conv_id;\n"+
					"select mdsys.epsg_param(parameter_id, parameter_value, uom_id) bulk collect into params " +
					"from mdsys.sdo_coord_op_param_vals where coord_op_id = crs.projection_conv_id;\n"+
					"? := geog.srid;\n"+
					"? := dat.datum_id;\n"+
					"? := dat.ellipsoid_id;\n"+
					"? := dat.prime_meridian_id;\n"+
					"? := method;\n"+
					"? := crs.projection_conv_id;\n"+
					"? := case crs.coord_ref_sys_kind when 'PROJECTED' then 'PROJECTED' when 'GEOCENTRIC' then 'GEOCENTRIC' else '' end;\n"+
					"? := ell.semi_major_axis;\n"+
					"? := ell.semi_minor_axis;\n"+
					"? := ell.inv_flattening;\n"+
					"? := params;\n"+
					"end;\n");
			// deriveGeoKeys registers the out binds, binds the SRID, executes and writes the keys
			// into gtfdir.
			deriveGeoKeys(gtfdir, cstmt);
		} catch (IllegalAccessException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (InvocationTargetException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} finally {
			// Runs even when the block raises, for example when no coordinate system row exists
			// for the SRID.
			if (cstmt != null) {
				cstmt.close();
			}
		}
		return gtfdir;
	}
	
	
	/**
	 * Calculate the 4x4 output transformation matrix from the srs
	 */
	private double[] calcOutputMatrix(int row, int column) throws GeoRasterException, Exception {
		// Copies the six srs terms into the first two rows of a row-major 4x4 matrix: row 0 is
		// srs[0], srs[2], 0, srs[4] and row 1 is srs[1], srs[3], 0, srs[5]. With srs {30, 0, 0,
		// -30, 500000, 4000000} the rows are 30, 0, 0, 500000 and 0, -30, 0, 4000000.
		// gtfCoordTrans2jgrSRS reads positions 0, 1, 3, 4, 5 and 7 back in the same way.
		double[] srs = jgrsrs.calcSRS(row, column);
		double[] matrix = new double[16];
		
		matrix[0] = srs[0];
		matrix[1] = srs[2];
		matrix[2] = 0;
		matrix[3] = srs[4];
		
		matrix[4] = srs[1];
		matrix[5] = srs[3];
		matrix[6] = 0;
		matrix[7] = srs[5];
		
		// Row 2 is all zero and row 3 is 0, 0, 0, 1, so only X and Y are mapped.
		matrix[8] = 0;
		matrix[9] = 0;
		matrix[10] = 0;
		matrix[11] = 0;
		
		matrix[12] = 0;
		matrix[13] = 0;
		matrix[14] = 0;
		matrix[15] = 1;

		return matrix;
	}
	
	/**
	 * Look up the coordinate system of the srid in the database and
	 * write the matching geokeys into the GeoTIFF directory.
	 */
	private void deriveGeoKeys(Object gtfdir, OracleCallableStatement cstmt) throws SQLException, Exception, IllegalAccessException, InvocationTargetException {
		Class[] addGeoKeyParam;
		Field TIFF_SHORT = null;
		Field TIFF_DOUBLE = null;
		Method addGeoKeyMethod = null;
		
		try {
			// addGeoKey is resolved as (int, int, int, Object), so every call below passes the key
			// id, the TIFF type, a count of 1 and a one-element value array as the Object.
			addGeoKeyParam = new Class[4];
			addGeoKeyParam[0] = int.class;
			addGeoKeyParam[1] = int.class;
			addGeoKeyParam[2] = int.class;
			addGeoKeyParam[3] = Class.forName("java.lang.Object");
			addGeoKeyMethod = gtfDirClass.getMethod("addGeoKey", addGeoKeyParam);

		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; java.lang.Object not found.");
		}
		try {
			// Both are static fields, so getInt(null) reads their values; getInt throws if a field
			// is not an int.
			TIFF_SHORT = xtffldClass.getField("TIFF_SHORT");
			TIFF_DOUBLE = xtffldClass.getField("TIFF_DOUBLE");
		} catch (NoSuchFieldException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		}
		// Bind 1 is the SRID in. Binds 2 to 11 receive the geographic srid, datum, ellipsoid,
		// prime meridian, method id, projection conversion id, model kind, semi-major axis,
		// semi-minor axis and inverse flattening, and bind 12 receives the parameter collection.
		// All registrations must come before execute.
		int tempVal;
		
		/* out parameters of the coordinate system lookup */
		cstmt.registerOutParameter( 2,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 3,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 4,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 5,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 6,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 7,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 8,java.sql.Types.VARCHAR );
		cstmt.registerOutParameter( 9,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 10,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 11,java.sql.Types.NUMERIC );
		cstmt.registerOutParameter( 12, java.sql.Types.ARRAY, "MDSYS.EPSG_PARAMS");
		// The SRID comes from the srs adapter, so it must be set there before calcGeotiffMetadata
		// is called.
		cstmt.setNUMBER( 1, new NUMBER( this.jgrsrs.getSRID()));
		cstmt.execute();
		/* GeographicTypeGeoKey */
		tempVal = cstmt.getInt( 2 );
		// Short keys carry their value as a one-element char[], and the cast keeps the low 16
		// bits, so values 0 to 65535 pass unchanged. An SQL NULL is read as 0 by getInt.
		addGeoKeyMethod.invoke(gtfdir, 2048, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) tempVal} );
		/* GeogGeodeticDatumGeoKey */
		tempVal = cstmt.getInt( 3 );
		addGeoKeyMethod.invoke(gtfdir, 2050, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) tempVal} );
		/* GeogEllipsoidGeoKey */
		tempVal = cstmt.getInt( 4 );
		addGeoKeyMethod.invoke(gtfdir, 2056, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) tempVal} );
		/* GeogPrimeMeridianGeoKey */
		tempVal = cstmt.getInt( 5 );
		addGeoKeyMethod.invoke(gtfdir, 2051, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) tempVal} );
		/* ProjCoordTransGeoKey */
		tempVal = cstmt.getInt( 6 );
		// A method id of 0, which is what a NULL max() gives when the crs has no projection
		// conversion, skips the key; other ids go through mapPCT_EPSG2Gtf, so 9807 becomes 1.
		if (tempVal > 0 ) {
			tempVal = mapPCT_EPSG2Gtf(tempVal);
			addGeoKeyMethod.invoke(gtfdir, 3075, TIFF_SHORT.getInt( null),
					 1, new char[]{(char) tempVal} );
		} 
		/* ProjectionGeoKey */
		tempVal = cstmt.getInt( 7 );
		// Written even when the conversion id is NULL, in which case the value is 0.
		addGeoKeyMethod.invoke(gtfdir, 3074, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) tempVal} );
		/* GTModelTypeGeoKey */
		String tempCsType = cstmt.getString( 8 );
		// Mirrors the GTModelTypeGeoKey mapping in findGeotiffSRID: PROJECTED gives 1, the empty
		// string 2, GEOCENTRIC 3, and any other text leaves 0.
		int csTypeVal = 0;
		if (tempCsType.toUpperCase().compareTo("PROJECTED") == 0) {
			csTypeVal = 1;
		} else if (tempCsType.toUpperCase().compareTo("") == 0) {
			csTypeVal = 2;
		} else if (tempCsType.toUpperCase().compareTo("GEOCENTRIC") == 0) {
			csTypeVal = 3;
		}
		addGeoKeyMethod.invoke(gtfdir, 1024, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) csTypeVal} );
		/* semi-major axis, semi-minor axis and inverse flattening */
		double tempDouble = cstmt.getDouble( 9 );
		// Ellipsoid sizes are written as TIFF doubles straight from the ellipsoid row, with no
		// unit conversion.
		addGeoKeyMethod.invoke(gtfdir, 2057, TIFF_DOUBLE.getInt( null),
				 1, new double[]{tempDouble} );
		tempDouble = cstmt.getDouble( 10 );
		addGeoKeyMethod.invoke(gtfdir, 2058, TIFF_DOUBLE.getInt( null),
				 1, new double[]{tempDouble} );
		tempDouble = cstmt.getDouble( 11 );
		addGeoKeyMethod.invoke(gtfdir, 2059, TIFF_DOUBLE.getInt( null),
				 1, new double[]{tempDouble} );

		/* GTRasterTypeGeoKey: upper-left coordinates are pixel is area (1), else pixel is point (2) */
		String location = this.jgrsrs.getModelCoordinateLocation();
		// UPPERLEFT gives 1 and any other location gives 2, the reverse of how findGeotiffSRID
		// sets the location from key 1025.
		addGeoKeyMethod.invoke(gtfdir, 1025, TIFF_SHORT.getInt( null),
				 1, new char[]{(char) (location.equals("UPPERLEFT") ? 1 : 2)} );
		/* units of the parameters below, which are written in metres (9001) and radians (9101) */
		addGeoKeyMethod.invoke(gtfdir, 2052, TIFF_SHORT.getInt( null),
				 1, new char[]{9001} );
		addGeoKeyMethod.invoke(gtfdir, 2054, TIFF_SHORT.getInt( null),
				 1, new char[]{9101} );
		addGeoKeyMethod.invoke(gtfdir, 2060, TIFF_SHORT.getInt( null),
				 1, new char[]{9101} );
		addGeoKeyMethod.invoke(gtfdir, 3076, TIFF_SHORT.getInt( null),
				 1, new char[]{9001} );
		// Each element is an epsg_param whose attributes are read as parameter id, value and unit
		// id; a NULL collection adds no parameter keys.
		ARRAY oracleArray = cstmt.getARRAY( 12 );
		if (oracleArray != null) { 
			Datum[] epsgParams = oracleArray.getOracleArray(); 
			for (int i=0; i < epsgParams.length; i++ ) {
				Datum[] epsgFields = JGeoRaster.getOracleSTRUCT(epsgParams[i]).getOracleAttributes(); 
				// Entries with a NULL id or value are skipped, and ids that epsg2gtf_param maps to
				// -1 are dropped below.
				if ((epsgFields[1] != null) && (epsgFields[0] != null)) {
					double parm1 = epsgFields[1].doubleValue();
					int gtfParam = epsg2gtf_param(epsgFields[0].intValue());
					int parm2 = epsgFields[2].intValue();
					if (gtfParam > 0) {
						double parm;
						// values in metres (9001) or radians (9101) are stored as they are
						if(parm2 == 9001 || parm2 == 9101)
							parm = parm1;
						else
							parm = convertToBaseUnit(parm2, parm1, this.conn);
	
						// Each parameter becomes one TIFF double key; parameter 8801 with value
						// 0.5 in unit 9101 is written unchanged under key 3081.
						addGeoKeyMethod.invoke(gtfdir, gtfParam, TIFF_DOUBLE.getInt( null),
								 1, new double[]{parm} );
					}
				}
			}
		}
	}

	/**
	 * Map an EPSG projection parameter code to the matching GeoTIFF geokey.
	 * @return the geokey, or -1 if the parameter has none.
	 */
	private int epsg2gtf_param( int epsgCode ) {
		// Inverts the table that findGeotiffSRID uses for keys 3078 to 3094, so 3081 gives 8801
		// there and 8801 gives 3081 here; all 17 pairs agree.
		switch (epsgCode) {
			case 8801:
				return 3081;
			case 8802:
				return 3080;
			case 8805:
				return 3092;
			case 8806:
				return 3082;
			case 8807:
				return 3083;
			case 8811:
				return 3089;
			case 8812:
				return 3088;
			case 8813:
				return 3094;
			case 8815:
				return 3093;
			case 8816:
				return 3090;
			case 8817:
				return 3091;
			case 8821:
				return 3085;
			case 8822:
				return 3084;
			case 8823:
				return 3078;
			case 8824:
				return 3079;
			case 8826:
				return 3086;
			case 8827:
				return 3087;
			default:
				return -1;
		}
	}

	/**
	 * Parse the geotiff metadata, find the matching srid and set up the srs.
	 * @throws GeoRasterException
	 * @throws IOException in case of I/O error.
	 */
	@Override
	public void parseGeotiff() throws SQLException, GeoRasterException, IOException {
		// Prepares the find_srid call, creates a factory and resolves getNumDirectories before
		// anything is read from the stream.
		int numDirectories;
		Object tempGtfRec = null;
        OracleCallableStatement cstmt = null;
    	// find_srid receives 12 binds plus a literal null as its third argument. Bind 1 is
    	// registered as the out SRID in findGeotiffSRID, and binds 2 to 12 carry geokey values or
    	// NULLs in the same order as the out binds of calcGeotiffMetadata.
    	cstmt = (OracleCallableStatement) this.conn.prepareCall("begin\n"+
    				"mdsys.sdo_cs.find_srid(?,?,null,?,?," +
    				"?,?,?,?,?,?,?,?);\n"+
    				"end;\n");
		Object gtfFactory = null;
		Method getNumDirectoriesMethod;
		try {
			// Needs a public no-argument constructor; if it is missing, or it throws, the error
			// becomes -13498.
			gtfFactory = gtfFactoryClass.getConstructor().newInstance();
			Class[] seekDirParam = new Class[1];
			seekDirParam[0] = Class.forName("com.sun.media.jai.codec.SeekableStream");
			getNumDirectoriesMethod = this.xtfDirClass.getMethod("getNumDirectories",seekDirParam);
		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (InstantiationException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; JAI core libraries not found or invalid.");
		} catch (IllegalAccessException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (InvocationTargetException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} 
		Object[] getDirMethodParams = new Object[1];
		getDirMethodParams[0] = inStream;
		numDirectories = 0;
		try {
			// Method.invoke ignores the receiver only for a static method, which is why the Class
			// object can stand there.
			numDirectories = ((Integer)getNumDirectoriesMethod.invoke(xtfDirClass, getDirMethodParams)).intValue();
		} catch (IllegalAccessException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (InvocationTargetException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} 
		Method createDirMethod;
		try {
			Class[] createDirParams = new Class[2];
			createDirParams[0] = Class.forName("com.sun.media.jai.codec.SeekableStream");
			createDirParams[1] = int.class;
			createDirMethod = gtfFactoryClass.getMethod("createDirectory", createDirParams);
		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; JAI core libraries not found or invalid.");
		}
		Object[] methodParams = new Object[2];
		methodParams[0] = inStream;
		// Index 0: only the first image directory of the stream is parsed.
		methodParams[1] = Integer.valueOf(0);
		try {
			tempGtfRec = createDirMethod.invoke(gtfFactory, methodParams);
			try {
				// The SRID is resolved and stored on the adapter before the transform is
				// converted; an SQLException here becomes -13486.
				int srid = findGeotiffSRID(tempGtfRec, cstmt, conn);
				this.jgrsrs.setSRID(srid);
			} catch (SQLException e) {
				throw new GeoRasterException("-13486;Database error occurred while retrieving an SRID for the geotiff metadata of the input image.");
			}
			// Reflection failures in either step become -13498, while GeoRasterExceptions from the
			// tiepoint checks pass through unchanged.
			this.gtfCoordTrans2jgrSRS(tempGtfRec);
		} catch (IllegalAccessException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (InvocationTargetException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} finally {
			// Also runs after findGeotiffSRID has closed the statement on its main path; closing
			// an already closed JDBC statement has no effect.
			if (cstmt != null)
				cstmt.close();
		}
	}

	/**
	 * Collect the three tiepoints starting at the given offsets into one array.
	 * Only 2D tiepoints (all Z values zero) are accepted.
	 * @throws GeoRasterException if a tiepoint has a non-zero Z value
	 */
	private double[] getPoints(double[] trans, int here, int there, int next) throws GeoRasterException {
		// Each tiepoint is six doubles, raster I, J, K and then model X, Y, Z, starting at the
		// given offset; the three offsets need not be adjacent. With here 0, there 6 and next 12
		// the result is tiepts[0..17].
		double aZ;
		double bZ;
		double cZ;

		// Offsets +2 and +5 are a point's K and Z, and any non-zero one rejects the set; an offset
		// past the array end throws ArrayIndexOutOfBoundsException instead.
		aZ = trans[here + 2];
		if (aZ != 0) 
			throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
		cZ = trans[here + 5];
		if (cZ != 0)
			throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
		bZ = trans[there + 2];
		if (bZ != 0)
			throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
		cZ = trans[there + 5];
		if (cZ != 0)
			throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
		cZ = trans[next + 2];
		if (cZ != 0)
			throw new GeoRasterException("-13486; 3D tiepoint specification found, but only 2D is currently supported.");
		aZ = trans[next + 5];
		if (aZ != 0)
			throw new GeoRasterException("-13486; 3D tiepoint specification found, but only 2D is currently supported.");
		// Copies the 18 values in point order, giving the layout that areCollinear,
		// foundDuplicates and calcTiepointCoeffs read: model X, Y, Z at 3-5, 9-11 and 15-17.
		return new double[] {
			trans[here], trans[here + 1], trans[here + 2], trans[here + 3], trans[here + 4], trans[here + 5], trans[there], trans[there + 1], 
			trans[there + 2], trans[there + 3], trans[there + 4], trans[there + 5], trans[next], trans[next + 1], trans[next + 2], trans[next + 3], 
			trans[next + 4], trans[next + 5]
		};
	}

	/**
	 * Check whether the model coordinates of three 2D tiepoints lie on one line.
	 * @param tp tiepoint array
	 * @return true if the tiepoints are collinear.
	 */
	private boolean areCollinear(double[] tp) {
		double AX = tp[3];
		double AY = tp[4];
		double AZ = tp[5];
		double BX = tp[9];
		double BY = tp[10];
		double BZ = tp[11];
		double CX = tp[15];
		double CY = tp[16];
		double CZ = tp[17];
		// The expression is plus or minus twice the triangle area, and only exact zero counts as
		// collinear. Points (0,0), (1,1), (2,2) give 0*(2-1) + 1*(0-2) + 2*(1-0) = 0.
		if (AZ == 0 && BZ == 0 && CZ == 0 && AY * (CX - BX) + BY * (AX - CX) + CY * (BX - AX) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Check duplicates for tiepoints
	 * @param tp tiepoint array
	 * @return int array contains the duplicates position, or null if there are none.
     *
	 */
	private int[] foundDuplicates(double[] tp) {
		// Positions are 1-based. Model X, Y and Z must match exactly, and raster coordinates are
		// not compared.
		double AX = tp[3];
		double AY = tp[4];
		double AZ = tp[5];
		double BX = tp[9];
		double BY = tp[10];
		double BZ = tp[11];
		double CX = tp[15];
		double CY = tp[16];
		double CZ = tp[17];
		int[] duplicates = null;
		boolean ab = false;
		boolean bc = false;
		if (AX == BX && AY == BY && AZ == BZ) {
			ab = true;
		}
		if (CX == BX && CY == BY && CZ == BZ) {
			bc = true;
		}
		// A==B and B==C give {1,2,3}. Otherwise the first match among A==B, B==C and A==C gives
		// {1,2}, {2,3} or {1,3}, and no match gives null.
		if (ab && bc) {
			duplicates = new int[3];
			duplicates[0] = 1;
			duplicates[1] = 2;
			duplicates[2] = 3;
		} else {
			duplicates = new int[2];
			if (ab) {
				duplicates[0] = 1;
				duplicates[1] = 2;
			} else if (bc) {
				duplicates[0] = 2;
				duplicates[1] = 3;
			} else if (AX == CX && AY == CY && AZ == CZ) {
				duplicates[0] = 1;
				duplicates[1] = 3;
			} else {
				duplicates = null;
			}
		}
		return duplicates;
	}

	/**
	 * Evaluate the transformation coefficients from the first 3 tie points,
	 * in world file order A, D, B, E, C, F.
	 * @throws GeoRasterException if the tiepoints do not give a solution
	 */
	private double[] calcTiepointCoeffs(double[]tp) throws GeoRasterException {
		// Fits I = f1·X + e1·Y + c1 and J = f2·X + e2·Y + c2 through three points and then inverts
		// that system, so the result maps raster to model.
		if (tp.length < 18) 
			throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
		double AI = tp[0];
		double AJ = tp[1];
		double AX = tp[3];
		double AY = tp[4];
		double BI = tp[6];
		double BJ = tp[7];
		double BX = tp[9];
		double BY = tp[10];
		double CI = tp[12];
		double CJ = tp[13];
		double CX = tp[15];
		double CY = tp[16];
		// The solve divides by BY-AY, so the first two points must differ in Y;
		// gtfCoordTrans2jgrSRS reorders the points before calling to ensure this.
		double dy = BY - AY;
		if (dy == 0) 
			throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
		// n is zero exactly when the model points are collinear, and f1 and f2 divide by it.
		double n = AY * (BX - CX) + BY * (CX - AX) + CY * (AX - BX);
		if (n == 0)
			throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
		// Worked example: A (I 0, J 0) at X 100, Y 200; B (0, 10) at 100, -100; C (10, 0) at 400,
		// 200. This gives dy = -300, n = -90000, f1 = 1/30, e1 = 0, f2 = 0, e2 = -1/30, c1 =
		// -10/3, c2 = 20/3.
		double f1 = (CI * (BY - AY) - (BI * CY - AI * CY + AI * BY - BI * AY)) / n;
		double e1 = (BI - AI - f1 * (BX - AX)) / dy;
		double f2 = (CJ * (BY - AY) - (BJ * CY - AJ * CY + AJ * BY - BJ * AY)) / n;
		double e2 = (BJ - AJ - f2 * (BX - AX)) / dy;
		double c1 = AI - f1 * AX - e1 * AY;
		double c2 = AJ - f2 * AX - e2 * AY;
		/* I = f1 X + e1 Y + c1 and J = f2 X + e2 Y + c2, inverted */
		double det = f1 * e2 - e1 * f2;
		// Inverting with det = f1·e2 - e1·f2 gives X = a·I + b·J + c and Y = d·I + e·J + f,
		// returned as a, d, b, e, c, f. In the example det = -1/900 and the result is 30, 0, 0,
		// -30, 100, 200, that is X = 30·I + 100 and Y = -30·J + 200.
		return new double[] { 
			e2 / det, -f2 / det, -e1 / det,
			f1 / det, (e1 * c2 - e2 * c1) / det, (f2 * c1 - f1 * c2) / det
		};
	}


	/**
	 * Derive the world file transformation from the transformation matrix,
	 * the pixel scale and tiepoints, or the tiepoints alone.
	 */
	private void gtfCoordTrans2jgrSRS(Object gtfRec) throws GeoRasterException, IllegalAccessException, InvocationTargetException {
		// Every path fills aff so that X = aff[0]·I + aff[1]·J + aff[2] and Y = aff[3]·I +
		// aff[4]·J + aff[5]. A transformation matrix takes precedence, then pixel scale with
		// tiepoints, then a fit through three usable tiepoints.
		double[] trans = null;
		double[] pixscal = null;
		double[] tiepts = null;

		Method getTiepointsMethod = null;
		Method getPixelScaleMethod = null;
		Method getTransformationMatrixMethod = null;
		
		try {
 		    getTiepointsMethod = gtfDirClass.getMethod("getTiepoints");
	   		getPixelScaleMethod = gtfDirClass.getMethod("getPixelScale");
			getTransformationMatrixMethod = gtfDirClass.getMethod("getTransformationMatrix");
		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} 

		// The null checks below treat a null result as an absent tag, and which of the three
		// results are null picks the branch.
		tiepts = (double[]) getTiepointsMethod.invoke(gtfRec);
		pixscal = (double[]) getPixelScaleMethod.invoke(gtfRec);
		trans = (double[]) getTransformationMatrixMethod.invoke(gtfRec);
		double[] aff = new double[6];
		// Takes the first two rows of the row-major 4x4 matrix and skips the K column, indices 2
		// and 6.
		if (trans != null) {
			aff[0] = trans[0];
			aff[1] = trans[1];
			aff[2] = trans[3];
			aff[3] = trans[4];
			aff[4] = trans[5];
			aff[5] = trans[7];
		} else if (pixscal == null || tiepts == null) {
			// Reached when pixel scale or tiepoints are missing. Without tiepoints the method
			// returns and leaves the srs adapter unchanged, so only the case of tiepoints without
			// a scale goes on.
			if (pixscal != null || tiepts == null) {
				return;
			}
			/* only tiepoints: look for three usable ones */
			if (tiepts.length / 6 < 3) 
				throw new GeoRasterException("-13486; Not enough tiepoints specified.");
			// Starts with tiepoints 1, 2 and 3; the check above guarantees at least 18 values.
			double[] pts = getPoints(tiepts, 0, 6, 12);
			boolean noDups = false;
			boolean notCollinear = false;
			// startAt is the offset of the next unused tiepoint. Each retry slides forward one
			// point (6 values) or, when all three points coincide, jumps to a fresh triple (18
			// values).
			int startAt = 18;
			while (true) { 
				int[] duplicates = foundDuplicates(pts);
				boolean collinear = areCollinear(pts);
				// Both flags are set only on this break; leaving the loop any other way makes the
				// first check after it throw.
				if (duplicates == null && !collinear) {
					noDups = true;
					notCollinear = true;
					break;
				}
				// No tiepoint is left, so the search stops with the current unusable triple.
				if (startAt + 6 > tiepts.length)
					break;
				if (duplicates != null) {
					if (duplicates.length == 3) {
						// All three points are equal: the whole triple is replaced by the next
						// three tiepoints if 18 more values exist, otherwise the method fails.
						if (startAt + 18 <= tiepts.length) {
							pts = getPoints(tiepts, startAt, startAt + 6, startAt + 12);
							startAt += 18;
							continue;
						}
						throw new GeoRasterException("-13486; Duplicate tiepoints in GeoTIFF transformation");
					}
					// The pair is {2,3}. The points at startAt-18 and startAt-6 are kept and the
					// one at startAt is added, which for startAt 18 means points 1, 3 and 4.
					if (duplicates[0] != 1 && duplicates[1] != 1) {
						pts = getPoints(tiepts, startAt-18, startAt-6, startAt);
						startAt += 6;
						continue;
					}
					// The pair includes point 1. The candidate becomes startAt-12, startAt-6 and
					// startAt, which for startAt 18 means points 2, 3 and 4.
					pts = getPoints(tiepts, startAt-12, startAt-6, startAt);
					startAt += 6;
					continue;
				}
				// Collinear with no duplicates: the same slide, dropping the oldest point.
				pts = getPoints(tiepts, startAt-12, startAt-6, startAt);
				startAt += 6;
			} 
			if (!noDups)
				throw new GeoRasterException("-13486; Duplicate tiepoints in GeoTIFF transformation.");
			if (!notCollinear)
				throw new GeoRasterException("-13486; Collinear tiepoints in GeoTIFF transformation.");
			// pts is copied so that the swaps below read the original order while writing into
			// pts.
			double[] saved = pts.clone();
			// This expression is the n of calcTiepointCoeffs, and it is zero for collinear points.
			if (saved[4] * (saved[9] - saved[15]) + saved[10] * (saved[15] - saved[3]) + saved[16] * (saved[3] - saved[9]) == 0) {
				throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
			}
			/* reorder the tiepoints so that the first two do not share the same Y */
			if (saved[10] - saved[4] == 0) {
				// If A and B share Y and C does too, A and C swap places; otherwise B and C swap,
				// so the new B differs from A in Y.
				if (saved[16] - saved[4] == 0) {
					System.arraycopy(saved, 12, pts, 0, 6);
					System.arraycopy(saved, 0, pts, 12, 6);
				} else {
					System.arraycopy(saved, 12, pts, 6, 6);
					System.arraycopy(saved, 6, pts, 12, 6);
				}
			}
			// coeffs come back as A, D, B, E, C, F and are reordered into the aff layout A, B, C,
			// D, E, F.
			double[] coeffs = calcTiepointCoeffs(pts);
			aff[0] = coeffs[0];
			aff[1] = coeffs[2];
			aff[2] = coeffs[4];
			aff[3] = coeffs[1];
			aff[4] = coeffs[3];
			aff[5] = coeffs[5];
		} else {
			/* pixel scale and first tiepoint */
			double scaleZ = pixscal[2];
			// Pixel scale with the first tiepoint: X = sx·I + (X0 - I0·sx) and Y = -sy·J + (Y0 +
			// J0·sy). With scale {30, 30, 0} and a tiepoint at I 10, J 20, X 500000, Y 4000000,
			// aff is 30, 0, 499700, 0, -30, 4000600.
			aff[0] = pixscal[0];
			aff[1] = 0;
			aff[2] = tiepts[3] - tiepts[0] * pixscal[0];
			aff[3] = 0;
			aff[4] = -pixscal[1];
			aff[5] = tiepts[4] + tiepts[1] * pixscal[1];
			// Rejects a first tiepoint where exactly one of K and Z is non-zero; it passes when
			// both are zero or both are non-zero.
			if ((tiepts[5] != 0 || tiepts[2] != 0) && (tiepts[5] == 0 || tiepts[2] == 0))
				throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
			double originZ = tiepts[5] - tiepts[2] * scaleZ;
		}
		// The six terms reach the srs adapter in aff order.
		jgrsrs.convertWorldFile(aff[0], aff[1], aff[2], aff[3], aff[4], aff[5]);
	}	
	
	private boolean checkDBVersion() throws SQLException, IOException, GeoRasterException {
		boolean result;
		String sql = "select sdo_version from dual";
        PreparedStatement pst = conn.prepareStatement(sql);
        ResultSet rs =  pst.executeQuery();
        dbVersion = "";
        try {
	        if (rs.next()) {
	        	dbVersion = rs.getString(1);
	        }
        } catch (Exception e) {
        	throw new GeoRasterException("-13486;Error occurred while retrieving the Oracle Spatial GeoRaster version from the database.");
        } finally {
        	rs.close();
        	pst.close();
        }
        result = false;
		StringTokenizer st = new StringTokenizer(dbVersion, ".");
        if (st.hasMoreTokens())  {
        	int dbMajorVer = Integer.parseInt(st.nextToken());
	        if (dbMajorVer >= 11)
	        	result =  true;
	        else
	        	result = false;
        }
       return result; 
	}
	
	/**
	 * Find the SRID matching the geokeys of the GeoTIFF directory.
	 * @param gtfRec the GeoTIFF directory
	 * @throws GeoRasterException
	 * @returns the srid.
	 */
    private int findGeotiffSRID(Object gtfRec, OracleCallableStatement cstmt, Connection conn) throws SQLException, GeoRasterException, IllegalAccessException, InvocationTargetException, IOException  {
		// On an older database the SRID already on the adapter is used as is, and without one the
		// method fails; the geokeys are not read in that case.
		if (! checkDBVersion())  {
			/* Try and fetch srid from srid field of the GeoRaster object */
			int srid = this.jgrsrs.getSRID();
			if(srid != 0)
				return srid;
			else
				throw new GeoRasterException("-13486;Conversion of GeoTIFF metadata to srid is not supported by Oracle Spatial GeoRaster version " + dbVersion +
						". Please specify the srid as a command-line parameter.");
		}
		Method getKeyRegistryMethod;
		Method getKeyMapMethod;
		Method getTagMethod;
		Method getAsIntMethod;
		Method getAsDoubleMethod;
		Method getGeoKeysMethod;
		Method getGeoKeyMethod;
		try {
			// The plugin methods are resolved once. getKeyMap takes a String, and getAsInt and
			// getAsDouble take the value index within a field.
			getKeyRegistryMethod = keyRegistryClass.getMethod("getKeyRegistry");
			getKeyMapMethod = keyRegistryClass.getMethod("getKeyMap", Class.forName("java.lang.String"));
			getTagMethod = xtffldClass.getMethod("getTag");
			getAsIntMethod = xtffldClass.getMethod("getAsInt", int.class);
			getAsDoubleMethod = xtffldClass.getMethod("getAsDouble", int.class);
			getGeoKeysMethod = gtfDirClass.getMethod("getGeoKeys");
			getGeoKeyMethod = gtfDirClass.getMethod("getGeoKey", int.class);
		} catch (NoSuchMethodException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		} catch (ClassNotFoundException e) {
			throw new GeoRasterException("-13498; Java libraries not found or invalid.");
		}
		// geoKeys holds one XTIFF field per geokey in the order the directory returns them, and
		// the switch below reads each field by its tag.
		Object[] geoKeys = (Object[]) getGeoKeysMethod.invoke(gtfRec);
		getKeyRegistryMethod.invoke(null);
		Field staticStringField = null;
		try {
			staticStringField = keyRegistryClass.getField("GEOKEY");
		} catch (NoSuchFieldException e) {
			throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
		}
		Properties geogKeytags = (Properties) getKeyMapMethod.invoke(null, staticStringField.get(null));
		// Bind 1 returns the SRID that find_srid finds.
		cstmt.registerOutParameter(1,java.sql.Types.NUMERIC);

		int numparms = 0;
    	// Collects projection parameters in key order; numparms is both its size and the index of
    	// the next entry. An entry is a STRUCT once its unit is known, and a raw Object[3] of id,
    	// value and unit while the unit is pending.
    	List newVec = new ArrayList();

		// -1 means the unit key has not been seen yet. Parameter keys that arrive while their unit
		// is -1 are recorded in the Vectors below and completed later.
		short geogLinearUnit = -1;
		short geogAngularUnit = -1;
		short projLinearUnit = -1;
		short azimuthUnit = -1;
		// Raw values are multiplied by these size factors. Each stays 1.0 until a size key
		// supplies one, which also sets the unit to 9001 or 9101.
		double projLinearUnitSize = 1.0;
		double geogAngularUnitSize = 1.0;
		double geogLinearUnitSize = 1.0;
		double primeMeridianLong = 0.0;
		boolean hasPrimeMeridianLong = false;
		short projectedCs = -1;
		// Ellipsoid values stay -1 unless their key is present, and only positive values are
		// bound.
		double sra = -1.0D;
		double srm = -1.0D;
		double irf = -1.0D;

		/* positions in newVec of parameters whose unit is not known yet */
		Vector geogLinearParams = new Vector();
		Vector geogAngularParams = new Vector();
		Vector projLinearParams = new Vector();
		Vector azimuthParams = new Vector();

		// Each flag records that its bind got a value. Binds without one are set to NULL before
		// the call, and if none of binds 2 to 11 got one the call is skipped.
		boolean geotiffGtyp = false;
		boolean geotiffDatum = false;
		boolean geotiffEllipsoid = false;
		boolean geotiffMerid = false;
		boolean geotiffCt = false;
		boolean geotiffProj = false;
		boolean geotiffModelType = false;
		boolean geotiffSra = false;
		boolean geotiffSrm = false;
		boolean geotiffIrf = false;
		boolean geotiffParams = false;
		// Keys are handled in directory order, so a parameter key can come before its unit key;
		// the pending lists cover that case.
		for (int k = 0; k < geoKeys.length; k++) {
			int tag = (Integer) getTagMethod.invoke(geoKeys[k]);
			Object[] newStruct = new Object[3];
			boolean addIt = false;
			boolean unitPending = false;
			switch (tag) {
				case 1024:
					{
						/* GTModelTypeGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						String newCs = "";
						// 1 maps to PROJECTED, 3 to GEOCENTRIC, and 2 or any other value to the
						// empty string, the same kinds that calcGeotiffMetadata's query returns.
						if (keyValue == 1) {
							newCs = "PROJECTED";
						} else if (keyValue == 2) {
							newCs = "";
						} else if (keyValue == 3) {
							newCs = "GEOCENTRIC";
						}
						cstmt.setString(8, newCs);
						geotiffModelType = true;
						break;
					}
				case 1025:
					{
						/* raster type: pixel is point or pixel is area */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						// 2 sets the location to CENTER, 1 sets it to UPPERLEFT and marks
						// pixel-is-area, and any other value leaves the adapter unchanged.
						if (keyValue == 2) {
							this.jgrsrs.setModelCoordinateLocation("CENTER");
							break;
						}
						if (keyValue == 1) {
							this.jgrsrs.setModelCoordinateLocation("UPPERLEFT");
							this.jgrsrs.setPixelIsArea(true);
						}
						break;
					}
				case 2048:
					{
						/* GeographicTypeGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						// Values 0 and 32767 are skipped, so the bind stays unset and is bound to
						// NULL later; keys 2050, 2051, 2056 and 3074 follow the same rule.
						if ((keyValue != 32767) && (keyValue != 0)) {
							cstmt.setNUMBER(2, new NUMBER(keyValue));
							geotiffGtyp = true;
						}
						break;
					}
				case 2050:
					{
						/* GeogGeodeticDatumGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						if ((keyValue != 32767) && (keyValue != 0)) {
							cstmt.setNUMBER(3, new NUMBER(keyValue));
							geotiffDatum = true;
						}
						break;
					}
				case 2051:
					{
						/* GeogPrimeMeridianGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						if ((keyValue != 32767) && (keyValue != 0)) {
							cstmt.setNUMBER(5, new NUMBER(keyValue));
							geotiffMerid = true;
						}
						break;
					}
				case 2052:
					{
						/* GeogLinearUnitsGeoKey, overridden by GeogLinearUnitSizeGeoKey */
						Object unitSizeKey = getGeoKeyMethod.invoke(gtfRec, 2053);
						// A size key 2053 takes precedence: values are then multiplied by its size
						// and given unit 9001. Otherwise the unit code comes from this key and the
						// size stays 1.0.
						if (unitSizeKey != null) {
							geogLinearUnitSize = (Double) getAsDoubleMethod.invoke(unitSizeKey, 0);
							geogLinearUnit = 9001;
						} else {
							geogLinearUnit = (short) ((Integer) getAsIntMethod.invoke(geoKeys[k], 0)).intValue();
						}
						// Completes parameters that arrived before this unit key: each is scaled,
						// given the unit and wrapped in place as a STRUCT. Setting the list to
						// null then marks the unit as resolved for the clean-up at the end.
						for (int j = 0; j < geogLinearParams.size(); j++) {
							int idx = (Integer) geogLinearParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * geogLinearUnitSize);
							param[2] = new NUMBER(geogLinearUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						geogLinearParams = null;
						break;
					}
				case 2053:
					// Applies only when no 2052 key exists and no size has been set yet, so it
					// never overrides a size that a 2052 key already read.
					if (geogLinearUnitSize == 1.0 && getGeoKeyMethod.invoke(gtfRec, 2052) == null) {
						geogLinearUnitSize = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						geogLinearUnit = 9001;
						for (int j = 0; j < geogLinearParams.size(); j++) {
							int idx = (Integer) geogLinearParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * geogLinearUnitSize);
							param[2] = new NUMBER(geogLinearUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						geogLinearParams = null;
					}
					break;
				case 2054:
					{
						/* GeogAngularUnitsGeoKey, overridden by GeogAngularUnitSizeGeoKey */
						Object unitSizeKey = getGeoKeyMethod.invoke(gtfRec, 2055);
						if (unitSizeKey != null) {
							geogAngularUnitSize = (Double) getAsDoubleMethod.invoke(unitSizeKey, 0);
							geogAngularUnit = 9101;
						} else {
							geogAngularUnit = (short) ((Integer) getAsIntMethod.invoke(geoKeys[k], 0)).intValue();
						}
						for (int j = 0; j < geogAngularParams.size(); j++) {
							int idx = (Integer) geogAngularParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * geogAngularUnitSize);
							param[2] = new NUMBER(geogAngularUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						geogAngularParams = null;
						break;
					}
				case 2055:
					if (geogAngularUnitSize == 1.0 && getGeoKeyMethod.invoke(gtfRec, 2054) == null) {
						geogAngularUnitSize = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						geogAngularUnit = 9101;
						for (int j = 0; j < geogAngularParams.size(); j++) {
							int idx = (Integer) geogAngularParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * geogAngularUnitSize);
							param[2] = new NUMBER(geogAngularUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						geogAngularParams = null;
					}
					break;
				case 2056:
					{
						/* GeogEllipsoidGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						if ((keyValue != 32767) && (keyValue != 0)) {
							cstmt.setNUMBER(4, new NUMBER(keyValue));
							geotiffEllipsoid = true;
						}
						break;
					}
				// The axes are kept raw here and converted to metres only when they are bound,
				// after all keys are read.
				case 2057:
					/* semi-major axis, converted later */
					sra = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
					break;
				case 2058:
					/* semi-minor axis, converted later */
					srm = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
					break;
				case 2059:
					/* inverse flattening */
					irf = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
					break;
				case 2060:
					{
						/* GeogAzimuthUnitsGeoKey */
						azimuthUnit = (short) ((Integer) getAsIntMethod.invoke(geoKeys[k], 0)).intValue();
						for (int j = 0; j < azimuthParams.size(); j++) {
							int idx = (Integer) azimuthParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							param[2] = new NUMBER(azimuthUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						azimuthParams = null;
						break;
					}
				case 2061:
					/* GeogPrimeMeridianLongGeoKey */
					primeMeridianLong = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
					hasPrimeMeridianLong = true;
					break;
				// A projected CS code other than 0 or 32767 becomes the SRID at the end, with no
				// find_srid call.
				case 3072:
					/* ProjectedCSTypeGeoKey */
					projectedCs = (short) ((Integer) getAsIntMethod.invoke(geoKeys[k], 0)).intValue();
					break;
				case 3074:
					{
						/* ProjectionGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						if ((keyValue != 32767) && (keyValue != 0)) {
							cstmt.setNUMBER(7, new NUMBER(keyValue));
							geotiffProj = true;
						}
						break;
					}
				case 3075:
					{
						/* ProjCoordTransGeoKey */
						int keyValue = (Integer) getAsIntMethod.invoke(geoKeys[k], 0);
						if ((keyValue != 32767) && (keyValue != 0)) {
							// The GeoTIFF transform code is translated to an EPSG method id, and
							// codes that map to -1 leave bind 6 unset.
							short epsgMethod = mapPCT_Gtf2EPSG(keyValue);
							if (epsgMethod > 0) {
								cstmt.setNUMBER(6, new NUMBER(epsgMethod));
								geotiffCt = true;
							}
						}
						break;
					}
				case 3076:
					{
						/* ProjLinearUnitsGeoKey, overridden by ProjLinearUnitSizeGeoKey */
						Object unitSizeKey = getGeoKeyMethod.invoke(gtfRec, 3077);
						if (unitSizeKey != null) {
							projLinearUnitSize = (Double) getAsDoubleMethod.invoke(unitSizeKey, 0);
							projLinearUnit = 9001;
						} else {
							projLinearUnit = (short) ((Integer) getAsIntMethod.invoke(geoKeys[k], 0)).intValue();
						}
						for (int j = 0; j < projLinearParams.size(); j++) {
							int idx = (Integer) projLinearParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * projLinearUnitSize);
							param[2] = new NUMBER(projLinearUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						projLinearParams = null;
						break;
					}
				case 3077:
					if (projLinearUnitSize == 1.0 && getGeoKeyMethod.invoke(gtfRec, 3076) == null) {
						projLinearUnitSize = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						projLinearUnit = 9001;
						for (int j = 0; j < projLinearParams.size(); j++) {
							int idx = (Integer) projLinearParams.elementAt(j);
							Object[] param = (Object[]) newVec.get(idx);
							double val = ((NUMBER) param[1]).doubleValue();
							param[1] = new NUMBER(val * projLinearUnitSize);
							param[2] = new NUMBER(projLinearUnit);
							newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
						}
						projLinearParams = null;
					}
					break;
				case 3078:
					{
						// Angular parameters are scaled by the current angular size and tagged
						// with the current unit, so 0.5 with a size of 2 becomes 1.0. While the
						// unit is still -1 the entry is recorded as pending and kept as a raw
						// array.
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8823);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3079:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8824);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3080:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8802);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3081:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8801);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3082:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8806);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						// Linear parameters follow the same rule with the projected linear unit
						// and size.
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3083:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8807);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3084:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8822);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3085:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8821);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3086:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8826);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3087:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8827);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3088:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8812);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3089:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8811);
						newStruct[1] = new NUMBER(value * geogAngularUnitSize);
						newStruct[2] = new NUMBER(geogAngularUnit);
						if (geogAngularUnit < 0) {
							geogAngularParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3090:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8816);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3091:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8817);
						newStruct[1] = new NUMBER(value * projLinearUnitSize);
						newStruct[2] = new NUMBER(projLinearUnit);
						if (projLinearUnit < 0) {
							projLinearParams.add(Integer.valueOf(numparms));
							unitPending = true;
						}
						addIt = true;
						break;
					}
				case 3092:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8805);
						// Keys 3092 and 3093 keep their value unscaled with the fixed unit 9201,
						// so they never wait for a unit key.
						newStruct[1] = new NUMBER(value);
						newStruct[2] = new NUMBER(9201);
						addIt = true;
						break;
					}
				case 3093:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8815);
						newStruct[1] = new NUMBER(value);
						newStruct[2] = new NUMBER(9201);
						addIt = true;
						break;
					}
				case 3094:
					{
						double value = (Double) getAsDoubleMethod.invoke(geoKeys[k], 0);
						newStruct[0] = new NUMBER(8813);
						newStruct[1] = new NUMBER(value);
						newStruct[2] = new NUMBER(azimuthUnit);
						// 3094 is always recorded as pending; its value is never scaled, and only
						// its unit is filled in when key 2060 is handled.
						azimuthParams.add(Integer.valueOf(numparms));
						unitPending = true;
						addIt = true;
						break;
					}
				default:
					break;
			}
			// Pending entries stay Object[] so that their value and unit can still be edited; all
			// others become epsg_param STRUCTs at once.
			if (addIt) {
				/* parameters still waiting for their unit stay as plain arrays */
				if (unitPending) {
					newVec.add(numparms, newStruct);
				} else {
					newVec.add(numparms, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, newStruct));
				}
				numparms++;
			}
		}
		int srid;
		// A usable projected CS code is taken as the SRID directly, and none of the binds are set
		// or executed on this path.
		if (projectedCs > 0 && projectedCs != 32767) {
			srid = projectedCs;
		} else {
			// Ellipsoid dimensions are bound only when no ellipsoid code was given. Each is
			// multiplied by the size and by the metre factor factor_b/factor_c: with 3 over 10 the
			// factor is 0.3, so 1000 becomes 300.
			if (!geotiffEllipsoid && (srm > 0.0 || sra > 0.0 || irf > 0.0)) {
				double toMeters = 1.0;
				if (geogLinearUnit > 0 && geogLinearUnit != 9001) {
					toMeters = convertToMetersFactor(geogLinearUnit, conn);
				}
				// convertToMetersFactor returns -1 when the unit has no row that targets 9001.
				if (toMeters < 0.0) {
					throw new GeoRasterException("-13486; Unknown geographic linear units.");
				}
				if (sra > 0.0) {
					cstmt.setNUMBER(9, new NUMBER(sra * geogLinearUnitSize * toMeters));
					geotiffSra = true;
				}
				if (srm > 0.0) {
					cstmt.setNUMBER(10, new NUMBER(srm * geogLinearUnitSize * toMeters));
					geotiffSrm = true;
				}
				if (irf > 0.0) {
					cstmt.setNUMBER(11, new NUMBER(irf));
					geotiffIrf = true;
				}
			}
			/* parameters whose unit never showed up are passed without a unit */
			if (geogLinearParams != null) {
				// Parameters whose unit never arrived keep their value, since the factor is 1.0,
				// and get a NULL unit before being wrapped; the three blocks that follow do the
				// same for their lists.
				double factor = 1.0;
				for (int j = 0; j < geogLinearParams.size(); j++) {
					int idx = (Integer) geogLinearParams.elementAt(j);
					Object[] param = (Object[]) newVec.get(idx);
					double val = ((NUMBER) param[1]).doubleValue();
					param[1] = new NUMBER(val * factor);
					param[2] = null;
					newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
				}
			}
			if (geogAngularParams != null) {
				double factor = 1.0;
				for (int j = 0; j < geogAngularParams.size(); j++) {
					int idx = (Integer) geogAngularParams.elementAt(j);
					Object[] param = (Object[]) newVec.get(idx);
					double val = ((NUMBER) param[1]).doubleValue();
					param[1] = new NUMBER(val * factor);
					param[2] = null;
					newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
				}
			}
			if (projLinearParams != null) {
				double factor = 1.0;
				for (int j = 0; j < projLinearParams.size(); j++) {
					int idx = (Integer) projLinearParams.elementAt(j);
					Object[] param = (Object[]) newVec.get(idx);
					double val = ((NUMBER) param[1]).doubleValue();
					param[1] = new NUMBER(val * factor);
					param[2] = null;
					newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
				}
			}
			if (azimuthParams != null) {
				for (int j = 0; j < azimuthParams.size(); j++) {
					int idx = (Integer) azimuthParams.elementAt(j);
					Object[] param = (Object[]) newVec.get(idx);
					param[2] = null;
					newVec.set(idx, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, param));
				}
			}
			// Only STRUCTs reach the array, since every pending entry was wrapped above.
			if (numparms > 0) {
				cstmt.setARRAY(12, new ARRAY(new ArrayDescriptor("MDSYS.EPSG_PARAMS", conn), conn, newVec.toArray()));
				geotiffParams = true;
			}
			// Each bind without a value is bound to NULL so that all 12 binds are set for the
			// call.
			if (!geotiffGtyp) {
				cstmt.setNull(2, java.sql.Types.NUMERIC);
			}
			if (!geotiffDatum) {
				cstmt.setNull(3, java.sql.Types.NUMERIC);
			}
			if (!geotiffEllipsoid) {
				cstmt.setNull(4, java.sql.Types.NUMERIC);
			}
			if (!geotiffMerid) {
				// Without a prime meridian code, a longitude key is matched against
				// sdo_prime_meridians by exact longitude and angular unit code, and a matching row
				// supplies bind 5.
				if (hasPrimeMeridianLong && geogAngularUnit != -1) {
					PreparedStatement pst = conn.prepareStatement("select prime_meridian_id from sdo_prime_meridians where greenwich_longitude = ? and uom_id = ?");
					pst.setDouble(1, primeMeridianLong);
					pst.setShort(2, geogAngularUnit);
					ResultSet rs = pst.executeQuery();
					if (rs.next()) {
						short pmId = rs.getShort(1);
						cstmt.setNUMBER(5, new NUMBER(pmId));
						geotiffMerid = true;
					}
					rs.close();
					pst.close();
				} else {
					cstmt.setNull(5, java.sql.Types.NUMERIC);
				}
			}
			if (!geotiffCt) {
				cstmt.setNull(6, java.sql.Types.NUMERIC);
			}
			if (!geotiffProj) {
				cstmt.setNull(7, java.sql.Types.NUMERIC);
			}
			if (!geotiffModelType) {
				cstmt.setNull(8, java.sql.Types.VARCHAR);
			}
			if (!geotiffSra) {
				cstmt.setNull(9, java.sql.Types.NUMERIC);
			}
			if (!geotiffSrm) {
				cstmt.setNull(10, java.sql.Types.NUMERIC);
			}
			if (!geotiffIrf) {
				cstmt.setNull(11, java.sql.Types.NUMERIC);
			}
			if (!geotiffParams) {
				cstmt.setNull(12, java.sql.Types.ARRAY, "MDSYS.EPSG_PARAMS");
			}
			// With no geokey value at all (the parameter array is not counted), the adapter's
			// existing SRID is returned, or the method fails if that SRID is 0.
			if (!geotiffGtyp && !geotiffDatum && !geotiffEllipsoid && !geotiffMerid && !geotiffCt && !geotiffProj
					&& !geotiffModelType && !geotiffSra && !geotiffSrm && !geotiffIrf) {
				int rasterSrid = jgrsrs.getSRID();
				if (rasterSrid != 0) {
					return rasterSrid;
				}
				throw new GeoRasterException("-13486; insufficient GeoTIFF metadata to determine SRID");
			}
			// A result of 0, which getInt also gives for SQL NULL, counts as no match.
			cstmt.execute();
			srid = cstmt.getInt(1);
			if (srid == 0) {
				throw new GeoRasterException("-13486;Cannot find the matching SRID");
			}
		}
		// Closes the shared statement on this path; parseGeotiff's finally block then closes it
		// again, which has no effect.
		cstmt.close();
		return srid;
	} 

	/**
	 * Rewrites an epsg_params collection into the units stored for each parameter. Each element's
	 * uom_id is looked up in sdo_coord_op_param_vals, filtered by the operation code and the
	 * method code when each is above 0 and not 32767. The value is then multiplied by
	 * factor_c/factor_b of the row that converts that unit to the element's unit.
	 */
	private ARRAY convertToTargetUnits(ARRAY prms, int gcsCode, int pctCode, Connection conn) throws SQLException {
		String instt = "";
		boolean needsCoordOpCode = false;
		boolean needsPctCode = false;
		if (gcsCode > 0 && gcsCode != 32767) {
			instt = instt + " coord_op_id = ? and";
			needsCoordOpCode = true;
		}
		if (pctCode > 0 && pctCode != 32767) {
			instt = instt + " coord_op_method_id = ? and";
			needsPctCode = true;
		}
		
		// instt ends in "and", so it joins straight onto the parameter_id test; with both codes
		// the filter reads coord_op_id = ? and coord_op_method_id = ? and parameter_id = ...
		String convertUnitsPlsql = 
			"declare\n"+
			"target_unit NUMBER;\n"+
			"temp_val NUMBER;\n"+
		    "oldparms MDSYS.EPSG_PARAMS;\n"+
		    "newparms MDSYS.EPSG_PARAMS;\n"+
			"begin\n"+
			"oldparms := ?;\n" +
		    "declare cursor proj_params is "+
				"select id, val, uom "+
				"from table(oldparms);\n"+
		    "proj_param proj_params%rowtype;\n"+
		    "begin\n"+
		    "newparms := mdsys.epsg_params();\n"+
		    "for proj_param in proj_params loop\n"+
		        "newparms.extend();\n"+
		        "select uom_id into target_unit "+
			         "from mdsys.sdo_coord_op_param_vals where" +
			         instt + 
			         " parameter_id = proj_param.id;\n" + 	
			    "temp_val := proj_param.val;\n"+
				"select temp_val * (SOURCE_UNIT.factor_c/SOURCE_UNIT.factor_b) "+
		             "into proj_param.val from mdsys.sdo_units_of_measure SOURCE_UNIT where "+
		             "SOURCE_UNIT.uom_id=target_unit and SOURCE_UNIT.target_uom_id =proj_param.uom;\n"+
		        "newparms(newparms.LAST) := mdsys.epsg_param(proj_param.id, proj_param.val, target_unit);\n"+
		   "end loop;\n"+
		   "end;\n"+
		   "? := newparms;\n"+
		   "end;\n";
	    CallableStatement cstmt = conn.prepareCall(convertUnitsPlsql);
	    ((OracleCallableStatement)cstmt).setARRAY(1, prms);
	    // Bind positions shift with the optional filters: the array is bind 1, the codes follow,
	    // and the out array comes last, at bind 4 with both codes and at bind 2 with none.
	    int cnt = 2;
	    if (needsCoordOpCode){
	    	cstmt.setShort(cnt, (short)gcsCode);
			cnt++;
		}
	    if (needsPctCode) {
	    	cstmt.setShort(cnt, (short)pctCode);
			cnt++;
	    }
	    cstmt.registerOutParameter(cnt, java.sql.Types.ARRAY, "MDSYS.EPSG_PARAMS");
	    cstmt.execute();
	    ARRAY newparms = ((OracleCallableStatement)cstmt).getARRAY(cnt);
	    cstmt.close();
	    cstmt = null;
	    return newparms;
	}

	/**
	 * Converts one value from the given unit to its base unit with sdo_cs.transform_to_base_unit.
	 * When the unit's target_uom_id is 9102, the result is converted a second time with unit 9102.
	 * The unit id is bound twice, at 1 and 3.
	 */
	private double convertToBaseUnit(int epsgUom, double UnitVal, Connection conn) throws  SQLException {
		String convertToBasePlsql = 
			"declare\n"+
			"base_unit NUMBER;\n"+
			"fb NUMBER;\n"+
			"fc NUMBER;\n"+
			"convVal NUMBER;\n"+
			"begin\n"+
			"select target_uom_id, factor_b, factor_c into base_unit, fb, fc from mdsys.sdo_units_of_measure where uom_id = ?;\n" +
			"convVal := mdsys.sdo_cs.transform_to_base_unit(?, ?);\n"+
      		"if (base_unit = 9102) then\n"+
			"convVal := mdsys.sdo_cs.transform_to_base_unit(convVal, 9102);\n"+
			"end if;\n"+
			"? := convVal;\n"+
			"end;\n";
		CallableStatement cstmt = conn.prepareCall(convertToBasePlsql);
		cstmt.setShort(1, (short)epsgUom);
		cstmt.setDouble(2, UnitVal);
		cstmt.setShort(3, (short)epsgUom);
		cstmt.registerOutParameter(4, java.sql.Types.NUMERIC);
	    cstmt.execute();
	    double newParmVal = cstmt.getDouble(4);
	    cstmt.close();
	    cstmt = null;
	    return newParmVal;
	}

	/**
	 * Returns factor_b/factor_c of the unit's row that targets 9001, so 3 over 10 gives 0.3, or -1
	 * when no such row exists.
	 */
	private double convertToMetersFactor(int epsgUom, Connection conn) throws  SQLException {
 		String convertToMetersPlsql = 
 			"select factor_b, factor_c from sdo_units_of_measure where uom_id=? " +
			"and target_uom_id = ?";
	 	PreparedStatement pst = conn.prepareStatement(convertToMetersPlsql);
		pst.setShort(1, (short)epsgUom);
		pst.setShort(2, (short)9001);
	 	
	    ResultSet rs =  pst.executeQuery();
	    double newParmVal = -1.0D;
	    if (rs.next()) {
	    	newParmVal =  rs.getDouble(1)/rs.getDouble(2);     	
	    }
	    rs.close();
	    pst.close();
	    return newParmVal;
	}
	
	/**
	 * Runs the same query as convertToMetersFactor for oldUnit and returns the same factor, or -1
	 * when there is no row.
	 */
	private double convertToNewUnitFactor(int oldUnit, Connection conn) throws  SQLException {
 		String convertToNUPlsql = 
 			"select factor_b, factor_c from sdo_units_of_measure where uom_id=? " +
			"and target_uom_id = ?";
	 	PreparedStatement pst = conn.prepareStatement(convertToNUPlsql);
		pst.setShort(1, (short)oldUnit);
		pst.setShort(2, (short)9001);
	 	
	    ResultSet rs =  pst.executeQuery();
	    double newParmVal = -1.0D;
	    if (rs.next()) {
	    	newParmVal =  rs.getDouble(1)/rs.getDouble(2);     	
	    }
	    rs.close();
	    pst.close();
	    return newParmVal;
	}


	/**
	 * Map a GeoTIFF coordinate transformation code to the EPSG method code.
	 * @return the EPSG code, or -1 if there is none.
	 */
	private short  mapPCT_Gtf2EPSG ( int gtfCode ) {
		// Translates ProjCoordTransGeoKey codes read from a file into EPSG method ids for
		// find_srid, and unlisted codes give -1.
		switch (gtfCode) {
			case 1:
				return 9807;
			case 3:
				return 9815;
			case 4:
				return 9813;
			case 5:
				return 9814;
			case 7:
				return 9804;
			case 8:
				return 9802;
			case 9:
				return 9801;
			case 10:
				return 9820;
			case 11:
				return 9822;
			case 12:
				return 9831;
			case 15:
				return 9810;
			case 16:
				return 9809;
			case 18:
				return 9806;
			case 22:
				return 9818;
			case 26:
				return 9811;
			case 27:
				return 9808;
			default:
				return -1;
		}
	}		

	/**
	 * Map an EPSG method code to the GeoTIFF coordinate transformation code.
	 * @return the GeoTIFF code, or -1 if there is none.
	 */
    private short  mapPCT_EPSG2Gtf ( int epsgCode ) {
	   // Reverse table used when writing. Several EPSG ids share one GeoTIFF code (9804 and 9805
	   // both give 7; 9810, 9829 and 9830 give 15), so a round trip through mapPCT_Gtf2EPSG
	   // returns 9804 or 9810 for them.
	   switch (epsgCode) {
	       case 9801:
	          return 9;
	       case 9802:
	          return 8;
	       case 9804:
	          return 7;
	       case 9805:
	          return 7;
	       case 9806:
	          return 18;
	       case 9807:
	          return 1;
	       case 9808:
	          return 27;
	       case 9809:
	          return 16;
	       case 9810:
	          return 15;
	       case 9811:
	          return 26;
	       case 9813:
	          return 4;
	       case 9814:
	          return 5;
	       case 9815:
	          return 3;
	       case 9818:
	          return 22;
	       case 9820:
	          return 10;
	       case 9822:
	          return 11;
	       case 9829:
	          return 15;
	       case 9830:
	          return 15;
	       case 9831:
	          return 12;
	       default:
	          return -1;
		}
	}			
}

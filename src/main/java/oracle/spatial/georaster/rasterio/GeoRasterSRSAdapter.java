/*
 * Converts georeferencing between a GeoRaster spatial reference record and two text headers: a
 * six-line world file and an RPB-style rational polynomial file. The readers fill one shared
 * GeorFunctionalFittingModel, m_ffm, with four vectors (row and column numerator and denominator)
 * plus offsets and scales, and set resolution, rectification and model-type fields. setSRS copies
 * these fields into a raster's SpatialReferenceInfo, and getSRS copies them back out. The writers
 * work the other way: they read m_ffm again and return either world-file values (calcSRS, after
 * isAffineTrans accepts the model) or RPB text (getRPBString). Each m_ffm vector holds four header
 * integers followed by the coefficients.
 */
package oracle.spatial.georaster.rasterio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorFunctionalFittingModel;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SpatialReferenceInfo;

/**
 * Holds one spatial reference in its fields, so a parsed header can be applied to many rasters and
 * a raster's reference can be exported as text.
 */
public class GeoRasterSRSAdapter {

	// Mapping between the RPB coefficient order and the Oracle coefficient order (1-based)
	private static final int          rpcCoefMapping[]   =                { 1, 2, 8,12, 3, 5,15, 9,13,16,
			4, 6,18, 7,11,19,10,14,17,20};
	/**
	 * Inverse of rpcCoefMapping, used by getRPBString: entry i gives the 1-based coefficient
	 * position in m_ffm for RPB position i+1, and adding 3 skips the four header integers. For
	 * createRPB followed by getRPBString to return the same order, the two tables must stay mutual
	 * inverses.
	 */
	private static final int          rpcCoefMapping_i[] =                { 1, 2, 5,11, 6,12,14, 3, 8,17,
			15, 4, 9,18, 7,10,19,13,16,20};

	/**
	 * Used by absoluteEqual and relativeEqual to decide whether world-file values count as equal.
	 */
	private static final double EPSILON = 1e-15;
	boolean m_isReferenced = false;
	/**
	 * Tri-state, shared with m_isOrthoRectified: 1 means true, -1 means false and 0 means unknown;
	 * setSRS leaves the target flag untouched when the value is 0.
	 */
	int m_isRectified = 0;
	int m_isOrthoRectified = 0;
	String m_description;
	int m_SRID = 0;
	int m_verticalSRID = 0;
	String m_modelDimensionDescription;
	boolean m_hasResolutions = false;
	Double m_xResolution = null,m_yResolution = null,m_zResolution = null, m_tolerance = null;
	String m_modelCoordinateLocation = "CENTER"; //default coordinate position
	int m_modelType;
	/**
	 * Fitting model that every reader fills and every writer reads; getSRS can replace it with the
	 * raster's own instance.
	 */
	GeorFunctionalFittingModel m_ffm = new GeorFunctionalFittingModel();
	/**
	 * Read only by convertWorldFile, so setPixelIsArea must be called before createNS; the static
	 * create methods build a fresh adapter, and on that adapter the flag is false.
	 */
	boolean m_gtfPixelIsArea = false;
	/**
	 * Read only by calcSRS; when true and the location is CENTER, the exported origin moves half a
	 * pixel to the corner.
	 */
	boolean m_expToGtf = false;
	
	/**
	 * Writes every stored field into the raster's spatial reference, creating the record first
	 * when it is absent; rectified flags follow the tri-state rule of m_isRectified.
	 */
	public void setSRS( JGeoRaster raster )
	{
		if ( raster.getMetadataObject().getSpatialReferenceInfo() == null )
			raster.getMetadataObject().initSpatialReferenceInfo();
		SpatialReferenceInfo SRInfo = raster.getMetadataObject().getSpatialReferenceInfo();
		SRInfo.setReferenced( m_isReferenced );
		// A value of 0 skips both setters, so a flag already on the record is left as it was.
		if ( m_isRectified == 1 )
			SRInfo.setRectified( true );
		else if ( m_isRectified == -1 )
			SRInfo.setRectified( false );
		if ( m_isOrthoRectified == 1 )
			SRInfo.setOrthoRectified( true );
		else if ( m_isOrthoRectified == -1 )
			SRInfo.setOrthoRectified( false );
		SRInfo.setDescription( m_description );
		SRInfo.setModelSRID( m_SRID );
		
		SRInfo.setModelDimensionDescription( m_modelDimensionDescription );
		SRInfo.setSpatialResolution( "X", m_xResolution );
		SRInfo.setSpatialResolution( "Y", m_yResolution );
		SRInfo.setSpatialResolution( "Z", m_zResolution );
		SRInfo.setSpatialTolerance( m_tolerance );
		SRInfo.setModelCoordinateLocation( m_modelCoordinateLocation );
		SRInfo.setModelType( m_modelType );	
		SRInfo.setFunctionFittingModel( m_ffm );

	}

	/**
	 * Same copy as setSRS(JGeoRaster), but for a metadata object that is not attached to a raster.
	 */
	public void setSRS( JGeoRasterMeta rastermetadata )
	{
		if ( rastermetadata.getSpatialReferenceInfo() == null )
			rastermetadata.initSpatialReferenceInfo();
		SpatialReferenceInfo SRInfo = rastermetadata.getSpatialReferenceInfo();
		SRInfo.setReferenced( m_isReferenced );
		if ( m_isRectified == 1 )
			SRInfo.setRectified( true );
		else if ( m_isRectified == -1 )
			SRInfo.setRectified( false );
		if ( m_isOrthoRectified == 1 )
			SRInfo.setOrthoRectified( true );
		else if ( m_isOrthoRectified == -1 )
			SRInfo.setOrthoRectified( false );
		SRInfo.setDescription( m_description );
		SRInfo.setModelSRID( m_SRID );

		SRInfo.setModelDimensionDescription( m_modelDimensionDescription );
		SRInfo.setSpatialResolution( "X", m_xResolution );
		SRInfo.setSpatialResolution( "Y", m_yResolution );
		SRInfo.setSpatialResolution( "Z", m_zResolution );
		SRInfo.setSpatialTolerance( m_tolerance );
		SRInfo.setModelCoordinateLocation( m_modelCoordinateLocation );
		SRInfo.setModelType( m_modelType );	
		SRInfo.setFunctionFittingModel( m_ffm );

	}

	/**
	 * Reverse of setSRS: loads the fields from the raster's record and returns this so calls can
	 * be chained. When the raster has no record, every field keeps its current value.
	 */
	public GeoRasterSRSAdapter getSRS( JGeoRaster raster )
	{
		SpatialReferenceInfo SRInfo = raster.getMetadataObject().getSpatialReferenceInfo();
		if ( SRInfo == null )
			return this;
		m_isReferenced = SRInfo.isReferenced();
		// A null Boolean becomes 0, true becomes 1 and false becomes -1, so setSRS can later
		// restore the same three states.
		if ( SRInfo.isRectified() == null )
			m_isRectified = 0;
		else
			m_isRectified = SRInfo.isRectified() ? 1 : -1;
		if ( SRInfo.isOrthoRectified() == null )
			m_isOrthoRectified = 0;
		else
			m_isOrthoRectified = SRInfo.isOrthoRectified() ? 1 : -1;
		m_description = SRInfo.getDescription();
		m_SRID = SRInfo.getModelSRID();
		m_modelDimensionDescription = SRInfo.getModelDimensionDescription();
		m_xResolution = SRInfo.getSpatialResolution( "X" );
		m_yResolution = SRInfo.getSpatialResolution( "Y" );
		m_zResolution = SRInfo.getSpatialResolution( "Z" );
		m_tolerance = SRInfo.getSpatialTolerance();
		m_modelCoordinateLocation = SRInfo.getModelCoordinateLocation();
		m_modelType = SRInfo.getModelType();
		m_ffm = SRInfo.getFunctionalFittingModel();
		return this;
	}

	public GeorFunctionalFittingModel getFunctionalFittingModel()
	{
		return m_ffm;
	}
	
	public void setModelCoordinateLocation( String coord )
	{
		m_modelCoordinateLocation = coord;
	}

	public String getModelCoordinateLocation()
	{
		return m_modelCoordinateLocation;
	}
	
	/**
	 * Passes the stream, the connection and this adapter to the GeoTIFF interface; when
	 * getInstance returns null, nothing is parsed and no error is raised.
	 */
	public void parseGeotiff( com.sun.media.jai.codec.SeekableStream stream, java.sql.Connection cn)
	throws java.sql.SQLException, oracle.spatial.georaster.GeoRasterException,
	java.io.IOException, java.lang.IllegalAccessException
	{
		GeoRasterGeoTIFFInterface geotiff = GeoRasterGeoTIFFInterface.getInstance( stream, cn,this );
		if ( geotiff != null)
			geotiff.parseGeotiff();
	}

	/**
	 * Checks the four m_ffm vectors against rational-polynomial limits and returns 0 when they
	 * pass, or the code of the first failed check. The header slots are read as 0 exponent type, 1
	 * degree, 2 element count and 3 coefficient count. An RPB header {1,3,3,20} and a world-file
	 * header {1,2,1,3} both pass.
	 */
	public int isRationalPolynomialModel() throws GeoRasterException
	{
		// check polynom degree in each coordinate
		int pol_degree_n_dim1 = (Integer) m_ffm.getRowNumerator().elementAt(1); 
		// Each cast unboxes a header element, so a vector whose header holds Doubles or nulls
		// fails with a runtime exception, not a returned code.
		int pol_degree_m_dim1 = (Integer) m_ffm.getColNumerator().elementAt(1); 
		int pol_degree_n_dim2 = (Integer) m_ffm.getRowDenominator().elementAt(1); 
		int pol_degree_m_dim2 = (Integer) m_ffm.getColDenominator().elementAt(1); 


		// verify that all elements have the degree 3, 2 or 0
		if ( ( pol_degree_n_dim1 != 3 && pol_degree_n_dim1 != 2  && pol_degree_n_dim1 !=0) ||
				( pol_degree_m_dim1 != 3 && pol_degree_m_dim1 != 2  && pol_degree_m_dim1 !=0) ||
				( pol_degree_n_dim2 != 3 && pol_degree_n_dim2 != 2  && pol_degree_n_dim2 !=0) ||
				( pol_degree_m_dim2 != 3 && pol_degree_m_dim2 != 2  && pol_degree_m_dim2 !=0 ) )
			return 13442; 

		//check exponent of each element
		int exp_n_dim1 = (Integer) m_ffm.getRowNumerator().elementAt(0);
		int exp_m_dim1 = (Integer) m_ffm.getColNumerator().elementAt(0);
		int exp_n_dim2 = (Integer) m_ffm.getRowDenominator().elementAt(0);
		int exp_m_dim2 = (Integer) m_ffm.getColDenominator().elementAt(0);

		// Only exponent types 1 and 2 are handled; validateNCoeff chooses its counting formula by
		// this value.
		if ( ( exp_n_dim1 != 1 && exp_n_dim1 != 2) ||
				( exp_m_dim1 != 1 && exp_m_dim1 != 2) ||
				( exp_n_dim2 != 1 && exp_n_dim2 != 2) ||
				( exp_m_dim2 != 1 && exp_m_dim2 != 2) )
			return 13443;

		//Check that the number of elements is within limits
		int elem_n_dim1 = (Integer) m_ffm.getRowNumerator().elementAt(2);
		// Counts above 5 are rejected here; together with degree at most 3, this keeps the
		// factorials in validateNCoeff at or below 8! = 40320, well inside int range.
		int elem_m_dim1 = (Integer) m_ffm.getColNumerator().elementAt(2);
		int elem_n_dim2 = (Integer) m_ffm.getRowDenominator().elementAt(2);
		int elem_m_dim2 = (Integer) m_ffm.getColDenominator().elementAt(2);
		if ( ( elem_n_dim1 > 5) ||
				( elem_m_dim1 > 5) ||
				( elem_n_dim2 > 5) ||
		    ( elem_m_dim2 > 5) )
			return 13443;

		//Check number of coefficients in each of the elements, based on polynome order
		int no_elem_n_dim1 = (Integer) m_ffm.getRowNumerator().elementAt(3);
		int no_elem_m_dim1 = (Integer) m_ffm.getColNumerator().elementAt(3);
		int no_elem_n_dim2 = (Integer) m_ffm.getRowDenominator().elementAt(3);
		int no_elem_m_dim2 = (Integer) m_ffm.getColDenominator().elementAt(3);
		// The four vectors are checked in the order row numerator, column numerator, row
		// denominator, column denominator, and the first nonzero code is returned.
		int ret_val=0;
		// checks for n nominator dimen 1
		ret_val = validateNCoeff(exp_n_dim1, pol_degree_n_dim1, elem_n_dim1, no_elem_n_dim1);
		if (ret_val!=0) return ret_val;

		// check for m nominator dimen 2
		ret_val = validateNCoeff(exp_m_dim1, pol_degree_m_dim1, elem_m_dim1, no_elem_m_dim1);
		if (ret_val!=0) return ret_val;

		// check for n denominator dimen 1
		ret_val = validateNCoeff(exp_n_dim2, pol_degree_n_dim2, elem_n_dim2, no_elem_n_dim2);
		if(ret_val!=0) return ret_val;
		
		// check for m denominator dimen 2
		ret_val = validateNCoeff(exp_m_dim2, pol_degree_m_dim2, elem_m_dim2, no_elem_m_dim2);
		if(ret_val!=0) return ret_val;
		
		return 0;

	}
	
	/**
	 * Returns 0 when the declared coefficient count matches the count implied by degree and
	 * element count, otherwise 13441. For degree 0, exactly one coefficient is required, whatever
	 * the exponent type.
	 */
	private int validateNCoeff(int exp_any_dim, int pol_degree_any_dim,int elem_any_dim, int no_elem_any_dim)
	{
		int n_comb,j,k,n_facta,n_factb,result,power;
		result=0;
		n_comb=1;
		k=1;

		if(pol_degree_any_dim==0)
		{	if(no_elem_any_dim!=1) 
			return 13441;
		}	
		else if(exp_any_dim==1)
		{
			// Exponent type 1 requires C(deg+elem, deg) = (deg+elem)!/(deg!·elem!) coefficients;
			// for deg 3 and elem 3 that is 720/6/6 = 20, and for deg 2 and elem 1 it is 6/2/1 = 3.
			n_facta=1;
			n_factb=1;
			while(k <(pol_degree_any_dim+elem_any_dim+1))
			{
				// The division below is exact because it divides the full factorial by deg! and
				// then by elem!, each of which divides the remaining quotient.
				n_comb=  n_comb*k;
				k+=1;
			}
			j=1;	
			while(j <(pol_degree_any_dim+1))
			{
				n_facta=n_facta*j;
				j+=1;
			}
			j=1;
			while(j <(elem_any_dim+1))
			{
				n_factb=n_factb*j;
				j+=1;
			}
			if(no_elem_any_dim !=n_comb/n_facta/n_factb)
				return 13441;
		}
		else
		{
			// Other exponent types require (elem+1)^deg coefficients; for deg 3 and elem 3 that is
			// 4·4·4 = 64.
			k=1;
			power=1;
			while(k <(pol_degree_any_dim+1))
			{
				power=(elem_any_dim+1)*power;
				k+=1;
			}
			if(no_elem_any_dim!=power)
				return 13441;
		}
		return result;
	}
	
	
	
	/**
	 * Returns 0 only for a referenced, unscaled, unshifted model with denominators equal to 1 and
	 * numerators of exactly three coefficients, as convertWorldFile builds them; any other model
	 * gives 13459. calcSRS depends on this check before it inverts the model.
	 */
	public int isAffineTrans() throws GeoRasterException
	{
		// Any nonzero normalisation offset or non-unit scale means the coefficients do not act on
		// raw row, column and model values, so they cannot be turned into a world file directly.
		if(m_ffm.getRowOff() != 0 || m_ffm.getColumnOff() != 0 || 
				m_ffm.getXOff() != 0 || m_ffm.getYOff() != 0 || m_ffm.getZOff() != 0) 
			return 13459;
		
		if(m_ffm.getRowScale() != 1 || m_ffm.getColumnScale() != 1 || 
				m_ffm.getXScale() != 1 || m_ffm.getYScale() != 1 || m_ffm.getZScale() != 1) 
			return 13459;
		
		if (!m_isReferenced)
			return 13459;
		
		// Element 4 is the first coefficient, after the four header slots; it must be exactly 1
		// for the denominator to be constant.
		if((Double)m_ffm.getRowDenominator().elementAt(4) != 1 ||
			(Double)m_ffm.getColDenominator().elementAt(4) != 1 )
			return 13459;
		
		// Seven elements means four header slots plus a constant, an X term and a Y term.
		if(m_ffm.getRowNumerator().size() != 7 || m_ffm.getColNumerator().size() !=7)
			return 13459;
 		
		//Check that determinant of linear equations !=0;
		double a = (Double)m_ffm.getRowNumerator().elementAt(5);
		double b = (Double)m_ffm.getRowNumerator().elementAt(6);	
		double c = (Double)m_ffm.getColNumerator().elementAt(5);
		double d = (Double)m_ffm.getColNumerator().elementAt(6);	
		
		// This determinant is zero when the row and column equations are dependent, and calcSRS
		// could not solve them for model coordinates.
		if (a*d-b*c == 0) return 13459;
			
		return 0;
	}
	
	
	/**
	 * Builds a new adapter from a world-file reader; because the adapter is fresh, pixel-is-area
	 * handling is always off on this path.
	 */
	public static GeoRasterSRSAdapter create( java.io.Reader wfreader ) throws Exception
	{
		GeoRasterSRSAdapter SRS = new GeoRasterSRSAdapter();
		SRS.createNS( wfreader);
		return SRS;
	}

	/**
	 * Reads six lines in the order A, D, B, E, C, F and passes them to convertWorldFile in the
	 * order A to F. A missing line (null from readLine) or a non-number is reported as
	 * GeoRasterException -13464, and the reader is closed only when parsing succeeds.
	 */
	public void createNS( java.io.Reader wfreader) throws Exception
	{
		BufferedReader reader;
		try
		{
			reader = new BufferedReader( wfreader );
			double A=Double.parseDouble ( reader.readLine ().trim());
			double D=Double.parseDouble ( reader.readLine ().trim());
			double B=Double.parseDouble ( reader.readLine ().trim());
			double E=Double.parseDouble ( reader.readLine ().trim());
			double C=Double.parseDouble ( reader.readLine ().trim());
			double F=Double.parseDouble ( reader.readLine ().trim());
			
			convertWorldFile(A,B,C,D,E,F);
		}
		catch ( Exception e )
		{
			// Errors thrown by convertWorldFile, such as a zero determinant, keep their own
			// message instead of being replaced by the generic one.
			if ( e instanceof GeoRasterException )
				throw e;
			throw new oracle.spatial.georaster.GeoRasterException(
					"-13464;the specified world file is incorrect" );
		}
		reader.close ();
	}
	
	public void setPixelIsArea( boolean val )
	{
		m_gtfPixelIsArea=val;
	}

	public void setExpToGtf( boolean val )
	{
		m_expToGtf=val;
	}

	/**
	 * Parses the ten offset and scale tags and the four 20-value coefficient lists of an RPB text
	 * into a new adapter. Any missing tag, malformed number or wrong coefficient count ends in
	 * GeoRasterException -13464. Tag names are matched without underscores, after uppercasing, as
	 * in "lineOffset = 12.5;".
	 */
	public static GeoRasterSRSAdapter createRPB( java.io.Reader rpbreader ) throws Exception
	{
		GeoRasterSRSAdapter SRS = new GeoRasterSRSAdapter();
		BufferedReader reader = new BufferedReader( rpbreader );

		String str = "";
		try
		{
			String strLine = reader.readLine();
			String rpcLine = "";
			String tmp = "";
			// Lines are joined without separators, so a tag and its value may span lines, but no
			// token may be split across a line break.
			while (strLine != null) { 
				str = str+strLine;
				strLine = reader.readLine(); 
			}
			str=str.toUpperCase().trim();
			// Accepts a sign, an integer part, an optional fraction and an optional exponent, for
			// example "-1.5E+03". A value written as ".5" does not match.
			String regex = "(\\+|\\-)?\\s*\\d+(\\.\\d+)?(E(\\+|\\-)?\\d+)?";
			
			//check first RPB Tag (LINE_OFF)
			Pattern pattern = Pattern.compile("LINEOFFSET\\s*=\\s*"+regex+"\\s*\\;");
			Matcher matcher = pattern.matcher(str);
		
			// The result of find is not checked; when a tag is missing, group() throws
			// IllegalStateException, and the catch below turns that into the file error.
			matcher.find(); 
			rpcLine = matcher.group();
			// Keeps the text between '=' and ';', so "LINEOFFSET = 12.5;" yields "12.5".
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setRowOff(Double.valueOf (tmp));
			
			//check second RPB Tag (SAMP_OFF)
			pattern = Pattern.compile("SAMPOFFSET\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setColumnOff(Double.valueOf (tmp));

			//check third RPB Tag (LAT_OFF)
			pattern = Pattern.compile("LATOFFSET\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setYOff(Double.valueOf (tmp));
			
			//check forth RPB Tag (LONG_OFF)
			pattern = Pattern.compile("LONGOFFSET\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setXOff(Double.valueOf (tmp));	

			//check fifth RPB Tag (HEIGHT_OFF)
			pattern = Pattern.compile("HEIGHTOFFSET\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setZOff(Double.valueOf (tmp));

			//check sixth RPB Tag (LINE_SCALE)
			pattern = Pattern.compile("LINESCALE\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setRowScale(Double.valueOf (tmp));

			//check seventh RPB Tag (SAMP_SCALE)
			pattern = Pattern.compile("SAMPSCALE\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setColumnScale(Double.valueOf (tmp));

			//check eighth RPB Tag (LAT_SCALE)
			pattern = Pattern.compile("LATSCALE\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setYScale(Double.valueOf (tmp));
			
			//check ninth RPB Tag (LONG_SCALE)
			pattern = Pattern.compile("LONGSCALE\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setXScale(Double.valueOf (tmp));

			//check tenth RPB Tag (HEIGHT_SCALE)
			pattern = Pattern.compile("HEIGHTSCALE\\s*=\\s*"+regex+"\\s*\\;");			
			matcher = pattern.matcher(str);
			matcher.find(); 
			rpcLine = matcher.group();	
			rpcLine = rpcLine.substring(rpcLine.indexOf("=")+1);
			tmp = rpcLine.substring(0, rpcLine.indexOf(";")).trim();
			SRS.m_ffm.setZScale(Double.valueOf (tmp));

			// Kept separately because regex is reused below as the whitespace pattern, while the
			// coefficient patterns still need the number syntax.
			String regex2 = "(\\+|\\-)?\\s*\\d+(\\.\\d+)?(E(\\+|\\-)?\\d+)?";

			// Row numerator coefficients
			tmp="";
			// The section runs from LINENUMCOEF up to LINEDENCOEF; if either tag is absent, tmp
			// stays empty, the later find fails and the file is rejected.
			int startindex = str.indexOf("LINENUMCOEF");
			if (startindex>-1)  {
				String rest = str.substring (startindex);
				//Remove following elements
				int en = rest.indexOf("LINEDENCOEF");
				if (en>0) tmp=rest.substring (0,en);
			}
			//remove all white characters
			regex = "\\s";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(tmp);
			tmp=matcher.replaceAll("");

			//check point inside polynome first term
			regex = "LINENUMCOEF=\\(("+regex2+"\\,)+"+regex2+"\\)";
			pattern = Pattern.compile(regex);			
			matcher = pattern.matcher(tmp);
			matcher.find(); 
			// Whitespace is removed first so that the match can require exactly "(n,n,...,n)"
			// right after '='.
			rpcLine=matcher.group();
			
			Vector<Double> v_rowNum = new Vector<Double>();

			int start1 = rpcLine.indexOf("(")+1;
			tmp = rpcLine.substring(start1);

			//Read the first 19 coefficients
			for(int i=0;i<19;i++)
			{
				// Exactly 20 values are required: with fewer commas, indexOf returns -1 and
				// substring throws; with more, the last slice still contains a comma and parsing
				// fails.
				v_rowNum.add(Double.valueOf (tmp.substring(0,tmp.indexOf(",")).trim()));
				tmp = tmp.substring(tmp.indexOf(",")+1).trim();
			}
			//Add last one
			v_rowNum.add(Double.valueOf (tmp.substring(0,tmp.indexOf(")")).trim()));
			// The header {1,3,3,20} declares exponent type 1, degree 3, 3 elements and 20
			// coefficients, which passes validateNCoeff because C(6,3) = 20.
			Vector v_rowRowNum = new Vector ();

			//Map Standard Geotiff coefficient into Oracle RDF order of coefficients
			v_rowRowNum.add(1);
			v_rowRowNum.add(3);
			v_rowRowNum.add(3);
			v_rowRowNum.add(20);

			// Output coefficient i-4 takes RPB value rpcCoefMapping[i-4]-1, so the first one is
			// RPB value 0 and the vector ends with 24 elements.
			for(int i=4;i<24;i++){
				v_rowRowNum.add(v_rowNum.elementAt (rpcCoefMapping[i-4]-1));
			}
			SRS.m_ffm.setRowNumerator (v_rowRowNum);

			// Row denominator coefficients
			tmp ="";
			startindex = str.indexOf("LINEDENCOEF");

			if (startindex>-1)  {
				String rest = str.substring (startindex);
				//Discard extra elements
				int en = rest.indexOf("SAMPNUMCOEF");
				if (en>0) tmp=rest.substring (0,en);
			}
			//remove all white characters
			regex = "\\s";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(tmp);
			tmp=matcher.replaceAll("");

			//check point inside polynome first term
			regex = "LINEDENCOEF=\\(("+regex2+"\\,)+"+regex2+"\\)";
			pattern = Pattern.compile(regex);			
			matcher = pattern.matcher(tmp);
			matcher.find(); 
			rpcLine=matcher.group();

			Vector<Double> v_rowDen = new Vector<Double>();

			int start2 = rpcLine.indexOf("(")+1;
			tmp = rpcLine.substring(start2);

			//Read the first 19 coefficients
			for(int i=0;i<19;i++)
			{
				v_rowDen.add(Double.valueOf (tmp.substring(0,tmp.indexOf(",")).trim()));
				tmp = tmp.substring(tmp.indexOf(",")+1).trim();
			}
			v_rowDen.add(Double.valueOf (tmp.substring(0,tmp.indexOf(")")).trim()));

			// Sort coefficients according to Oracle RDF order of coeffiecients
			Vector v_rowRowDen = new Vector ();
			v_rowRowDen.add(1);
			v_rowRowDen.add(3);
			v_rowRowDen.add(3);
			v_rowRowDen.add(20);
			for(int i=4;i<24;i++){
				v_rowRowDen.add(v_rowDen.elementAt (rpcCoefMapping[i-4]-1));
			}
			SRS.m_ffm.setRowDenominator (v_rowRowDen);

			// Column numerator coefficients
			tmp="";
			startindex = str.indexOf("SAMPNUMCOEF");
			if (startindex>-1)  {
				String rest = str.substring (startindex);
				//Discard extra elements
				int en = rest.indexOf("SAMPDENCOEF");
				if (en>0) tmp=rest.substring (0,en);
			}
			//remove all white characters
			regex = "\\s";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(tmp);
			tmp=matcher.replaceAll("");

			//check point inside polynome first term
			regex = "SAMPNUMCOEF=\\(("+regex2+"\\,)+"+regex2+"\\)";
			pattern = Pattern.compile(regex);		
			matcher = pattern.matcher(tmp);
			matcher.find(); 
			rpcLine=matcher.group();
			Vector<Double> v_colNum = new Vector<Double>();

			int start3 = rpcLine.indexOf("(")+1;
			tmp = rpcLine.substring(start3);

			//Read the first 19 coefficients
			for(int i=0;i<19;i++)
			{
				v_colNum.add(Double.valueOf (tmp.substring(0,tmp.indexOf(",")).trim()));
				tmp = tmp.substring(tmp.indexOf(",")+1).trim();
			}
			v_colNum.add(Double.valueOf (tmp.substring(0,tmp.indexOf(")")).trim()));

			// Sort coefficients according to Oracle RDF order of coeffiecients
			Vector v_rowColNum = new Vector ();
			v_rowColNum.add( 1 );
			v_rowColNum.add(3);
			v_rowColNum.add(3);
			v_rowColNum.add(20);
			for(int i=4;i<24;i++){
				v_rowColNum.add(v_colNum.elementAt (rpcCoefMapping[i-4]-1));
			}
			SRS.m_ffm.setColNumerator (v_rowColNum);

			// Column denominator coefficients
			tmp ="";
			startindex = str.indexOf("SAMPDENCOEF");
			if (startindex>-1)  {
				String rest = str.substring (startindex);
				//Discard extra elements
				int en = rest.indexOf(")");
				// SAMPDENCOEF is the last list, so its section ends at the first ')' instead of at
				// a following tag.
				if (en>0) tmp=rest.substring (0,en+1);
			}
			//remove all white characters
			regex = "\\s";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(tmp);
			tmp=matcher.replaceAll("");

			//check point inside polynome first term
			regex = "SAMPDENCOEF=\\(("+regex2+"\\,)+"+regex2+"\\)";
			pattern = Pattern.compile(regex);			
			matcher = pattern.matcher(tmp);
			matcher.find(); 
			rpcLine=matcher.group();

			Vector<Double> v_colDen = new Vector<Double>();

			int start4 = rpcLine.indexOf("(")+1;
			tmp = rpcLine.substring(start4);

			//Read the first 19 coefficients
			for(int i=0;i<19;i++)
			{
				v_colDen.add(Double.valueOf (tmp.substring(0,tmp.indexOf(",")).trim()));
				tmp = tmp.substring(tmp.indexOf(",")+1).trim();
			}
			v_colDen.add(Double.valueOf (tmp.substring(0,tmp.indexOf(")")).trim()));

			// Sort coefficients according to Oracle RDF order of coeffiecients
			Vector v_rowColDen = new Vector ();
			v_rowColDen.add(1);
			v_rowColDen.add(3);
			v_rowColDen.add(3);
			v_rowColDen.add(20);
			for(int i=4;i<24;i++){
				v_rowColDen.add(v_colDen.elementAt (rpcCoefMapping[i-4]-1));
			}

			SRS.m_ffm.setColDenominator (v_rowColDen);

			// Fixed SRID and model type for every DGRPC header; the file itself carries no SRID.
			SRS.m_isReferenced=true;
			SRS.m_SRID=4327;
			SRS.m_modelType=4;

		}
		catch ( Exception e )
		{
			throw new oracle.spatial.georaster.GeoRasterException(
					"-13464;the specified DGRPC file is incorrect" );
		}
		reader.close ();

		return SRS;
	}


	/**
	 * Chooses the parser from a case-insensitive prefix of type, so "worldfile_tfw" reads as a
	 * world file; any other prefix raises -13464.
	 */
	public static GeoRasterSRSAdapter create( String type, oracle.sql.CLOB geometaheader ) throws
	java.sql.SQLException, Exception
	{
		GeoRasterSRSAdapter SRS;
		if ( type.toUpperCase().startsWith( "WORLDFILE" ) )
		{
			SRS = GeoRasterSRSAdapter.create( geometaheader.getCharacterStream() );
		}
		else if (  type.toUpperCase().startsWith( "DGRPC" )  )
		{
			SRS = GeoRasterSRSAdapter.createRPB( geometaheader.getCharacterStream() );
		}
		else
			throw new oracle.spatial.georaster.GeoRasterException(
					"-13464;the geo-header format is not supported--" + type );
		return SRS;

	}

	/**
	 * Writes m_ffm as RPB text for a window whose origin is column a and row b, reduced by
	 * 2^levels. It returns null unless the row numerator header is {1,3,3,20}; the other three
	 * headers are not checked. Offsets and scales for latitude, longitude and height are written
	 * unchanged.
	 */
	public String getRPBString(long a, long b, int levels) throws GeoRasterException{
		String rpb=null;

		int tmp = (Integer) m_ffm.getRowNumerator ().elementAt(0);
		int tmp2 = (Integer) m_ffm.getRowNumerator ().elementAt(1);
		int tmp3 = (Integer) m_ffm.getRowNumerator ().elementAt(2);
		int tmp4 = (Integer) m_ffm.getRowNumerator ().elementAt(3);
		if(tmp != 1 ||tmp2 !=3 ||tmp3 !=3 ||tmp4 !=20 ){
			return null;
		}
		String template = "satId = \"\";\n" 
			+"bandId = \"\";\n"
			+"SpecId = \"RPC00B\";\n"
			+"BEGIN_GROUP = IMAGE\n"
			+"    errBias =0;\n"
			+"    errRand =0;\n"
			+"    lineOffset =lineOffset_value;\n"
			+"    sampOffset =sampOffset_value;\n"
			+"    latOffset =latOffset_value;\n"
			+"    longOffset =longOffset_value;\n"
			+"    heightOffset =heightOffset_value;\n"
			+"    lineScale =lineScale_value;\n"
			+"    sampScale = sampScale_value;\n"
			+"    latScale =latScale_value;\n"
			+"    longScale =longScale_value;\n"
			+"    heightScale =heightScale_value;\n"
			+"    lineNumCoef = (\n"
			+"                lineNumCoef_val1,\n"
			+"                lineNumCoef_val2,\n"
			+"                lineNumCoef_val3,\n"
			+"                lineNumCoef_val4,\n"
			+"                lineNumCoef_val5,\n"
			+"                lineNumCoef_val6,\n"
			+"                lineNumCoef_val7,\n"
			+"                lineNumCoef_val8,\n"
			+"                lineNumCoef_val9,\n"
			+"                lineNumCoef_val10,\n"
			+"                lineNumCoef_val11,\n"
			+"                lineNumCoef_val12,\n"
			+"                lineNumCoef_val13,\n"
			+"                lineNumCoef_val14,\n"
			+"                lineNumCoef_val15,\n"
			+"                lineNumCoef_val16,\n"
			+"                lineNumCoef_val17,\n"
			+"                lineNumCoef_val18,\n"
			+"                lineNumCoef_val19,\n"
			+"                lineNumCoef_val20);\n"
			+"    lineDenCoef = (\n"
			+"                lineDenCoef_val1,\n"
			+"                lineDenCoef_val2,\n"
			+"                lineDenCoef_val3,\n"
			+"                lineDenCoef_val4,\n"
			+"                lineDenCoef_val5,\n"
			+"                lineDenCoef_val6,\n"
			+"                lineDenCoef_val7,\n"
			+"                lineDenCoef_val8,\n"
			+"                lineDenCoef_val9,\n"
			+"                lineDenCoef_val10,\n"
			+"                lineDenCoef_val11,\n"
			+"                lineDenCoef_val12,\n"
			+"                lineDenCoef_val13,\n"
			+"                lineDenCoef_val14,\n"
			+"                lineDenCoef_val15,\n"
			+"                lineDenCoef_val16,\n"
			+"                lineDenCoef_val17,\n"
			+"                lineDenCoef_val18,\n"
			+"                lineDenCoef_val19,\n"
			+"                lineDenCoef_val20);\n"
			+"    sampNumCoef = (\n"
			+"                sampNumCoef_val1,\n"
			+"                sampNumCoef_val2,\n"
			+"                sampNumCoef_val3,\n"
			+"                sampNumCoef_val4,\n"
			+"                sampNumCoef_val5,\n"
			+"                sampNumCoef_val6,\n"
			+"                sampNumCoef_val7,\n"
			+"                sampNumCoef_val8,\n"
			+"                sampNumCoef_val9,\n"
			+"                sampNumCoef_val10,\n"
			+"                sampNumCoef_val11,\n"
			+"                sampNumCoef_val12,\n"
			+"                sampNumCoef_val13,\n"
			+"                sampNumCoef_val14,\n"
			+"                sampNumCoef_val15,\n"
			+"                sampNumCoef_val16,\n"
			+"                sampNumCoef_val17,\n"
			+"                sampNumCoef_val18,\n"
			+"                sampNumCoef_val19,\n"
			+"                sampNumCoef_val20);\n"
			+"    sampDenCoef = (\n"
			+"                sampDenCoef_val1,\n"
			+"                sampDenCoef_val2,\n"
			+"                sampDenCoef_val3,\n"
			+"                sampDenCoef_val4,\n"
			+"                sampDenCoef_val5,\n"
			+"                sampDenCoef_val6,\n"
			+"                sampDenCoef_val7,\n"
			+"                sampDenCoef_val8,\n"
			+"                sampDenCoef_val9,\n"
			+"                sampDenCoef_val10,\n"
			+"                sampDenCoef_val11,\n"
			+"                sampDenCoef_val12,\n"
			+"                sampDenCoef_val13,\n"
			+"                sampDenCoef_val14,\n"
			+"                sampDenCoef_val15,\n"
			+"                sampDenCoef_val16,\n"
			+"                sampDenCoef_val17,\n"
			+"                sampDenCoef_val18,\n"
			+"                sampDenCoef_val19,\n"
			+"                sampDenCoef_val20);\n"
			+"    END_GROUP = IMAGE\n"
			+"    END;\n";

		// scale = 2^levels; levels 2 gives 4, and levels 0 or below gives 1.
		int scale=1;
		for (int i=0;i<levels ;i++) scale=2*scale;
		// Offsets are moved to the window origin and then reduced; with a row offset of 1000, b =
		// 200 and levels 1, the line offset becomes (1000-200)/2 = 400.0.
		rpb = template.replaceFirst ("lineOffset_value",Double.toString((m_ffm.getRowOff () - b)/scale) );
		rpb = rpb.replaceFirst ("sampOffset_value",Double.toString((m_ffm.getColumnOff () - a)/scale) );
		rpb = rpb.replaceFirst ("latOffset_value",Double.toString(m_ffm.getYOff ()) );
		rpb = rpb.replaceFirst ("longOffset_value",Double.toString(m_ffm.getXOff ()) );
		rpb = rpb.replaceFirst ("heightOffset_value",Double.toString(m_ffm.getZOff ()) );
		rpb = rpb.replaceFirst ("lineScale_value",Double.toString(m_ffm.getRowScale () / scale));
		rpb = rpb.replaceFirst ("sampScale_value",Double.toString(m_ffm.getColumnScale () / scale));
		rpb = rpb.replaceFirst ("latScale_value",Double.toString(m_ffm.getYScale ()) );
		rpb = rpb.replaceFirst ("longScale_value",Double.toString(m_ffm.getXScale ()) );
		rpb = rpb.replaceFirst ("heightScale_value",Double.toString(m_ffm.getZScale ()) );

		// Coefficients are mapped back to the RPB order
		for(int i=0;i<20;i++)
			rpb = rpb.replaceFirst( "lineNumCoef_val" + (i+1) ,((Double)m_ffm.getRowNumerator ().elementAt(3+rpcCoefMapping_i[i])).toString());

		// Placeholders are filled in order 1 to 20 with replaceFirst, and in each list val1
		// appears before val10 to val19, so the shorter name never consumes part of a longer one.
		// Double.toString never yields '$' or '\', so the replacement text needs no escaping.
		for(int i=0;i<20;i++)
			rpb = rpb.replaceFirst( "lineDenCoef_val" + (i+1) ,((Double)m_ffm.getRowDenominator ().elementAt(3+rpcCoefMapping_i[i])).toString());

		for(int i=0;i<20;i++)
			rpb = rpb.replaceFirst( "sampNumCoef_val" + (i+1) ,((Double)m_ffm.getColNumerator ().elementAt(3+rpcCoefMapping_i[i])).toString());

		for(int i=0;i<20;i++)
			rpb = rpb.replaceFirst( "sampDenCoef_val" + (i+1) ,((Double)m_ffm.getColDenominator ().elementAt(3+rpcCoefMapping_i[i])).toString());

		return rpb;

	}
	
	/**
	 * Inverts the affine mapping into six world-file values for image origin (inRow, inCol), and
	 * throws the isAffineTrans code if that check fails. For the grid built from A=2, B=0, D=0,
	 * E=-2, C=100, F=500 with origin (0,0), the result is {2, 0, 0, -2, 100, 500}, the same order
	 * createNS reads.
	 */
	public double[] calcSRS (int inRow, int inCol)throws GeoRasterException, Exception	{
		// The check comes first because the algebra below assumes three-coefficient numerators,
		// constant denominators and a nonzero determinant.
		int ret=isAffineTrans();
		if(ret!=0)
			throw new oracle.spatial.georaster.GeoRasterException ("-"+ret+";");

		double []result =new double[6];
		double colOffset=0;
		double rowOffset=0;
		// GeoTIFF export expects upper-left coordinates
		if (m_expToGtf && m_modelCoordinateLocation.compareTo("CENTER")  == 0){
			m_modelCoordinateLocation ="UPPERLEFT";
			colOffset = m_xResolution/2;
			rowOffset = m_yResolution/2;
		}
		try{
			// Subtracting inCol and inRow shifts the constants so that the returned origin belongs
			// to image cell (inRow, inCol) instead of (0,0).
			double colOff =(Double)m_ffm.getColNumerator ().elementAt(4)-inCol;
			double c1 =(Double)m_ffm.getColNumerator ().elementAt(5);
			double c2 =(Double)m_ffm.getColNumerator ().elementAt(6);
			double rowOff =(Double)m_ffm.getRowNumerator ().elementAt(4)-inRow;
			double r1 =(Double)m_ffm.getRowNumerator ().elementAt(5);
			double r2 =(Double)m_ffm.getRowNumerator ().elementAt(6);
			double xOff , yOff, denom;
			double coef = 0;
			// Equal products would make the divisor zero; coef then stays 0, and the c1 == 0 ||
			// coef == 0 branch below avoids dividing by it.
			if ((r1*c2)!=(c1*r2))
				coef = -c1/(r1*c2-c1*r2);
			
			
			double coef2=0,coef3=0;
			// The guards on c2 and r1 keep coef2 and coef3 at 0 instead of dividing by zero; in
			// the javadoc grid, c2 = r1 = 0, so both stay 0.
			if(c2!=0)
				coef2 =(1-r2*coef)/c2;
			
			if(r1!=0)
				coef3 =(1-r2*coef)/r1;
			
			// In the javadoc grid, c1 = 0.5 and coef = -2, so denom = 1/0.5 + 0 = 2.
			if(c1==0 ||coef==0)
				denom=-r2*r1*c2;
			else
				denom=1/c1+coef3*coef2/coef;
		//Calculate Xoff
			xOff = (colOff*r2*(-denom*coef+coef3*coef2)-rowOff*coef3)/(r2*coef+coef3*r1);
			// With r2 = 0, yOff is set to 0 instead of being divided by zero.
			if(r2!=0)
				yOff = -(rowOff +r1*xOff)/r2;
			else
				yOff=0;

			result[0]=denom;
			result[1]=coef2;
			result[2]=coef3;
			result[3]=coef;
			// The half-pixel shift takes the sign of each pixel size, so the corner lies in the
			// direction of the first row and column, whichever axis is flipped.
			result[4]=xOff-colOffset*denom/Math.abs(denom);
			result[5]=yOff-rowOffset*coef/Math.abs(coef);
			
		}catch(Exception e){
			// A NullPointerException inside this block, such as one from unboxing a null
			// coefficient, is reported as missing georeferencing; other exceptions propagate
			// unchanged.
			if (e.getClass().getName().startsWith("java.lang.NullPointerException"))
				throw new oracle.spatial.georaster.GeoRasterException("-13459;The GeoRaster object has no referencing information to export.");
			else
				throw e;
		}
		return result;
	}

	/**
	 * Same format choice as the CLOB variant, but it opens the file itself; try-with-resources
	 * closes the reader even when parsing fails.
	 */
	public static GeoRasterSRSAdapter create( String type, String filePath) throws Exception
	{
		GeoRasterSRSAdapter SRS = null;
		if ( type.toUpperCase().startsWith( "WORLDFILE" ) )
		{
			try (FileReader file = new FileReader(filePath)) {
				SRS = GeoRasterSRSAdapter.create( file );
			}
		}
		else if (  type.toUpperCase().startsWith( "DGRPC" )  ){
			try (FileReader file = new FileReader(filePath)) {
				SRS = GeoRasterSRSAdapter.createRPB( file );
			}
		}
		else
			throw new oracle.spatial.georaster.GeoRasterException(
					"-13464;the geo-header format is not supported--" + type );
		return SRS;
	}

	public void convertWorldFile(double A, double B, double C, double D, double E, double F)
	throws GeoRasterException
	{
		// A world file with no rotation and square pixels counts as rectified; for A = 2 and E =
		// -2, relativeEqual(2, 2) is true.
		if(absoluteEqual(B,0.0) && absoluteEqual(D,0.0) && relativeEqual(A,-E))
		{
			m_isRectified=1;
			//dimI
			if(A>= 0){
				m_xResolution= A;
				m_yResolution= A;
			}else{
				m_xResolution= -A;
				m_yResolution= -A;
			}
			// Setting E to exactly -A, and B and D to 0, removes differences within EPSILON, so
			// the stored coefficients describe a perfectly square grid.
			E=-A;
			B=0.0;
			D=0.0;
		}
		else
		{
			//dimI
			m_xResolution= Math.sqrt(A*A+D*D);
			//dimJ
			m_yResolution= Math.sqrt(B*B+E*E);
			// When the two sizes differ only by rounding, setting them equal lets later code treat
			// the pixels as square.
			if(relativeEqual(m_xResolution,m_yResolution))
				m_yResolution=m_xResolution;
		}
		
		// The stored coefficients invert X = A·col + B·row + C and Y = D·col + E·row + F, so they
		// divide by det = A·E - B·D; for A = 2, B = D = 0 and E = -2, det = -4.
		double det=A*E-B*D;
		if(det==0)
			throw new oracle.spatial.georaster.GeoRasterException("-13464;The specified World File has incorrect parameters");
		
		// Column constant -e/det; with C = 100 and E = -2, e = -200 and the constant is -50, so X
		// = 100 maps to column 0.
		double e=C*E-B*F;
		Vector v_tmpColNum=new Vector();
		v_tmpColNum.add(1);
		v_tmpColNum.add(2); //order
		v_tmpColNum.add(1);
		v_tmpColNum.add(3);
		v_tmpColNum.add(-e/det);
		v_tmpColNum.add(E/det);
		v_tmpColNum.add(-B/det);
		
		m_ffm.setColNumerator(v_tmpColNum);

		Vector v_tmpColDen=new Vector();
		v_tmpColDen.add(1);
		v_tmpColDen.add(0);//order is 0
		v_tmpColDen.add(0);
		v_tmpColDen.add(1);
		v_tmpColDen.add(1.0);
		
		m_ffm.setColDenominator(v_tmpColDen);

		Vector v_tmpRowNum=new Vector();

		// Row constant e2/det; with F = 500 and A = 2, e2 = -1000 and the constant is 250, so Y =
		// 500 maps to row 0.
		double e2=C*D-F*A;
		v_tmpRowNum.add(1);
		//order
		v_tmpRowNum.add(2);
		v_tmpRowNum.add(1);
		//num_coef
		v_tmpRowNum.add(3);
		v_tmpRowNum.add(e2/det);
		v_tmpRowNum.add(-D/det);
		v_tmpRowNum.add(A/det);

		m_ffm.setRowNumerator(v_tmpRowNum);

		Vector v_tmpRowDen=new Vector();
		v_tmpRowDen.add(1);
		//order 0
		v_tmpRowDen.add(0);
		v_tmpRowDen.add(0);
		//num_coef
		v_tmpRowDen.add(1);
		v_tmpRowDen.add(1.0);
		m_ffm.setRowDenominator(v_tmpRowDen);
		m_modelType = 4;
		m_isReferenced=true;

		// With rotation or shear, the resolutions are recomputed from the stored inverse and
		// replace the column norms computed above.
		if(D!=0 || B!=0 ) calcSpatialResolutions();
		
		// Pixel-is-area moves the constants by half a pixel; in the example grid, xOff = 1 and
		// yOff = -1, so both deltas are -0.5 and the constants become -50.5 and 249.5.
		if(m_gtfPixelIsArea)
		{
			m_modelCoordinateLocation="CENTER";
			double xOff=m_xResolution/2*A/Math.abs(A);
			double yOff=m_yResolution/2*E/Math.abs(E);
			double colOff=(Double)m_ffm.getColNumerator ().elementAt(4);
			double rowOff=(Double)m_ffm.getRowNumerator ().elementAt(4);
			// The half-pixel step is in model units, so it is passed through the same inverse
			// matrix as the coordinates above.
			double deltaX=-(xOff*E-B*yOff)/det;
			double deltaY=(xOff*D-A*yOff)/det;
			m_ffm.getColNumerator ().setElementAt (colOff+deltaX, 4);
			m_ffm.getRowNumerator ().setElementAt (rowOff+deltaY, 4);
			
		}
		
	}

	/**
	 * Maps an image position (x = column, y = row) to model coordinates by solving the stored
	 * column and row equations; for the example grid, (0,0) gives (100, 500). It throws -13459
	 * when the equations are singular.
	 */
	private double[] calcAfInverse(double x, double y)throws GeoRasterException
	{	
		double []result=new double[2];
		
		double colOff=(Double)m_ffm.getColNumerator ().elementAt(4);
		double a=(Double)m_ffm.getColNumerator ().elementAt(5);
		double b=(Double)m_ffm.getColNumerator ().elementAt(6);

		double rowOff=(Double)m_ffm.getRowNumerator ().elementAt(4);
		double c=(Double)m_ffm.getRowNumerator ().elementAt(5);
		double d=(Double)m_ffm.getRowNumerator ().elementAt(6);

		double det=a*d-b*c;
		if(det==0)
			throw new oracle.spatial.georaster.GeoRasterException("-13459;");
		
		// This is Cramer's rule for colOff + a·X + b·Y = x and rowOff + c·X + d·Y = y.
		result[0]=(d*x-b*y-(colOff*d-b*rowOff))/det;
		result[1]=(c*x-a*y-(colOff*c-a*rowOff))/(-det);

		return result;
	}
	
	/**
	 * Unboxes the stored Double, so it throws NullPointerException while the resolution is still
	 * null, for example before any world file has been read.
	 */
	public double getResolutionX(){
		return m_xResolution;
	}
	public double getResolutionY(){
		return m_yResolution;
	}
	
	/**
	 * Resolutions are model distances for one-unit steps from image point (0,0). m_xResolution
	 * uses a step of one column and m_yResolution a step of one row. The example grid
	 * gives 2 for both.
	 */
	public void calcSpatialResolutions() throws GeoRasterException 
	{
		double Xoff[]=null;
		double u[]=null;
		double v[]=null;
		//calculate Xoff, u, v inverse
	
		Xoff=calcAfInverse(0.0,0.0);
		// These two points are one column and one row away from the origin.
		u=calcAfInverse(1.0,0.0);
		v=calcAfInverse(0.0,1.0);
	
		m_xResolution=Math.sqrt((u[0]-Xoff[0])*(u[0]-Xoff[0])+(u[1]-Xoff[1])*(u[1]-Xoff[1]));
		m_yResolution=Math.sqrt((v[0]-Xoff[0])*(v[0]-Xoff[0])+(v[1]-Xoff[1])*(v[1]-Xoff[1]));
		
		Xoff=null;
		u=null;
		v=null;

	}
	
	public void setSRID(int srid){
		m_SRID = srid;
	}

	public int getSRID(){
		return m_SRID;
	}

	/**
	 * Tolerance-based equality in absolute terms, used for B and D, which are compared with zero.
	 */
	private static boolean absoluteEqual(double x, double y)
	{
		if (Math.abs(x - y) < EPSILON)
			return true;
		return false;
	}

	/**
	 * True when the values differ by less than EPSILON either absolutely or relative to the larger
	 * magnitude, so large pixel sizes such as 1e6 are also compared with a tolerance proportional
	 * to their size.
	 */
	private static boolean relativeEqual(double x, double y)
	{
		double diff = Math.abs(x - y);
		if (diff < EPSILON)
			return true;
		if (Math.abs(x) > Math.abs(y))
			diff = Math.abs(diff / x);
		else
			diff = Math.abs(diff / y);
		if (diff < EPSILON)
			return true;
		return false;
	}
}

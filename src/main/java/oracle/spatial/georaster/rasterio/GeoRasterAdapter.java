/*
 * Moves raster images between files or LOBs and GeoRaster objects stored in the database, in both
 * directions. Imports check the first bytes of the source to tell its format, turn a storage
 * parameter string into settings on a JGeoRasterAdapter, and then either store the encoded stream
 * as it is or decode it with JAI and store the pixels; a header CLOB, a world file or GeoTIFF tags
 * supply the georeferencing. Exports read a subset of the raster through getImageWithSubset and
 * write GeoTIFF, JP2, other image formats, world files or RPB text to files or BLOBs. The database
 * entry points take the server's default connection, set the shared static serverside flag and do
 * their work inside AccessController.doPrivileged. Errors travel as strings of the form
 * code;message: the server side returns or rethrows them, while most client-side paths print a
 * message and return null.
 */
package oracle.spatial.georaster.rasterio;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;

import oracle.jdbc.OracleConnection;
import oracle.ord.media.img.Codecs;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.ObjectInfo;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.image.RasterImage;
import oracle.spatial.georaster.util.GeorUtil;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * Has no instance fields; static methods create throwaway instances of it only to reach
 * getGeoRasterAdapter.
 */
public class GeoRasterAdapter
{

    /**
     * The JAI instance behind every "stream" and "bandcombine" operation in this class; it is set
     * once, in the static initializer below.
     */
    private static JAI jai;  

	static {        

        /*
         * Use reflection to obtain the default JAI instance of the media
         * library when it is available; otherwise fall back to the JAI
         * default instance.
         */
		try
		{
			// getDefaultJAIInstance is invoked as a static method, so the target is null; any
			// failure, including the class not being on the classpath, ends in the catch and falls
			// back to the default JAI.
			jai = (JAI)Class.forName("oracle.ord.media.img.Operations").getMethod("getDefaultJAIInstance").invoke(null);
		}
		catch (Exception es)
		{  
			jai = JAI.getDefaultInstance ();
		}

        /*
         * Register the codecs.
         */
        try
        {
        	// Codec registration runs with this code's own permissions; a
        	// PrivilegedActionException is ignored, so class initialisation still completes.
        	AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                  public Object run()
                  {
    					Codecs.registerCodecs(false);
                 	return "TRUE";
                  }
             });
        }
        catch (PrivilegedActionException exp)
        {
        }

	} 

	/**
	 * The flag is static and shared by all callers, so one call's setting is seen by the next.
	 * parseStorageParam, getImageWithSubset, doImport, exportToFile and the loaders read it to
	 * decide between throwing GeoRasterException and printing a message and returning null.
	 */
	static boolean serverside = false; // set to true from within load and export methods when running from DB

    /**
     * In each row, entry 0 is the accepted key and the later entries are the accepted values or a
     * shape hint such as num. parseStorageParam checks keys against entry 0 of every row, and
     * reads rows 0, 2, 4, 7 and 8 directly by index for blocking, compression, geotiff, colorspace
     * and raster, so reordering the rows changes which values those checks accept.
     */
    final static String[][] importKeywords =
    {
        { "blocking"          , "optimalpadding", "false", "true"},
        { "blocksize"         , "(num,num)", "(num,num,num)"},
        { "compression"       , "JPEG-B", "JPEG-F", "DEFLATE", "NONE", "JP2-F"},
        { "quality"           , "num"},
        { "geotiff"           , "false", "true"},
        { "spatialextent"     , "false", "true"},
        { "ratio"             , "num"},
        { "colorspace"        , "MULTI", "RGB"},
        { "raster"            , "false", "true"},
        { "srid"              , "num"}
    };

    /**
     * getImageWithSubset accepts only these keys and reads row 4 directly for the colorspace
     * values. Keys are compared with both sides lowercased, so pLevel matches the lowercased
     * plevel.
     */
    final static String[][] exportKeywords =
    {
        { "pLevel"            , "num" },
        { "cropArea"          , "(num,num,num,num)" },
        { "layerNumbers"      , "(num-num,num-num)" },
        { "ratio"             , "num"},
        { "colorspace"        , "MULTI", "RGB"}
    };


    /**
     * exportNodecomp accepts only these keys; for any other key it returns false, and the caller
     * then decodes the image instead.
     */
    final static String[][] ndcJP2ExportKeywords =
    {
        { "pLevel"            , "num" },
    };

	/**
	 * Gives each load a fresh JGeoRasterAdapter; static code reaches it as new
	 * GeoRasterAdapter().getGeoRasterAdapter().
	 */
	public JGeoRasterAdapter getGeoRasterAdapter() {
		return new JGeoRasterAdapter();

	}


	/**
	 * Turns an exception into the code;message string returned to SQL callers. The message of a
	 * GeoRasterException already carries a code and passes through unchanged, with null turned
	 * into an empty string. Any other exception gets the -13464 prefix, so an IOException with the
	 * message "disk full" becomes "-13464;disk full". The class is matched by the suffix of its
	 * name, so any class whose name ends in GeoRasterException is handled the same way.
	 */
	private static String handleImportException(Exception e) {
		String result = "";
		if (e.getClass().getName().trim().endsWith("GeoRasterException")) {
			result = e.getMessage();
			if (result == null)
				result = "";
		} else {			
			String message = e.getMessage();
			if (message == null)
				message = "";
 			result = "-13464;"+message;
		}
		return result;
	}

	/**
	 * Export counterpart of handleImportException: a GeoRasterException passes through that method
	 * unchanged, while any other exception is prefixed with -13463 instead of -13464, and a null
	 * message becomes empty.
	 */
	private static String handleExportException(Exception e) {
		if (e.getClass().getName().trim().endsWith("GeoRasterException"))
			return handleImportException(e);
		return "-13463;" + (e.getMessage() == null ? "" : e.getMessage());
	}

	/**
	 * Server entry point for importing an image BLOB that has no header CLOB. georStruct is an
	 * in/out array: element 0 must hold the target GeoRaster and is replaced by the stored result.
	 * Returns "NONE" on success and the code;message string on failure; a null target or a null
	 * BLOB is thrown rather than returned.
	 */
	public static String loadFromBlob( 
            final String iSourceFormat,
            final BLOB sourceBlob,
            final String storageParam,
            STRUCT[] georStruct ) throws GeoRasterException 
	{
		String return_value = "NONE";
        if (georStruct[0] == null) {
        	throw new GeoRasterException("-13406;");
        }
        if (sourceBlob == null)
         	throw new GeoRasterException("-13394; sourceBlob");
        try { 
            // jdbc:default:connection: is the server-side internal JDBC URL, which hands back the
            // calling session's own connection.
            Connection conn=DriverManager.getConnection("jdbc:default:connection:");  
            // Set before the work starts, so that code further down throws GeoRasterException
            // instead of printing a message and returning null.
            serverside = true;
            georStruct[0] =loadFromBlob( iSourceFormat, sourceBlob, null, null, storageParam, georStruct[0], conn);
        }
        catch (Exception e1)
        {
        	// Reset on failure, so that a later client-side call in the same JVM does not keep the
        	// server behaviour.
        	serverside = false;
 
        	return_value = handleImportException(e1);

        }

        return return_value;
    }

	/**
	 * Same as the four-argument form, but it also passes a header format and a CLOB that carry
	 * georeferencing; with a null BLOB it is rejected before the header is looked at. Unlike that
	 * form, it clears serverside after the attempt whether or not the attempt succeeded.
	 */
	public static String loadFromBlob( 
            final String iSourceFormat,
            final BLOB sourceBlob,
            final String hSourceFormat,
            final CLOB hSourceClob,
            final String storageParam,
            STRUCT[] georStruct ) throws GeoRasterException 
	{
		String return_value = "NONE";
        if (georStruct[0] == null) {
        	throw new GeoRasterException("-13406;");
        }
        if (sourceBlob == null)
         	throw new GeoRasterException("-13394; sourceBlob");
        try { 
            Connection conn=DriverManager.getConnection("jdbc:default:connection:");  
            serverside = true;
            georStruct[0] =loadFromBlob( iSourceFormat, sourceBlob, hSourceFormat, hSourceClob, storageParam, georStruct[0], conn);
        }
        catch (Exception e1)
        {
        	serverside = false;
 
        	return_value = handleImportException(e1);

        }

        serverside = false;
        return return_value;
    }

	/**
	 * Runs loadFromBlobPrivileged under AccessController.doPrivileged, so file and codec access
	 * use this code's permissions. The checked exception wrapped in PrivilegedActionException is
	 * unwrapped and rethrown, so callers see its original type.
	 */
	private static STRUCT loadFromBlob( final String iSourceFormatL,
            						final BLOB iSourceBlobL,
            						final String hSourceFormatL,
            						final CLOB hSourceClobL,
            						final String storageParamL,
            						final STRUCT georL,
            						final Connection connL) throws Exception
    {
           try
             {
                   return (STRUCT)
                   (
                       AccessController.doPrivileged
                       (
                             new PrivilegedExceptionAction()
                             {
                                public Object run() throws SQLException, IOException, Exception
                                {
                                   return loadFromBlobPrivileged( iSourceFormatL, iSourceBlobL, 
                                		   hSourceFormatL, hSourceClobL, 
                                		   storageParamL, georL, connL );

                                }
                             }
                       )
                   );
             }
             catch (java.security.PrivilegedActionException e)
             {
                  throw e.getException();
             }
     }

	/**
	 * Takes one of three paths. A header CLOB alone (fromGeor) updates only the georeferencing of
	 * the existing GeoRaster. A GEOTIFF source whose storage parameters give raster=false also
	 * stores only georeferencing, read from the TIFF tags. Anything else imports the pixels
	 * through doImport. Streams opened here are closed in finally, and an OutOfMemoryError is
	 * turned into -13483.
	 */
	private static STRUCT loadFromBlobPrivileged(String iSourceFormat, BLOB iSourceBlob, String hSourceFormat, CLOB hSourceClob,
            final String storageParam,
            STRUCT geoRaster,
            Connection conn) throws Exception {
		GeoRasterSRSAdapter srsAdapter0 = null;
        STRUCT geofor = null;
		InputStream iSourceIS = null;
		SeekableStream iStream = null;

		try {
			
			int fromGeor = 0;
 
			if ((iSourceBlob == null) && (hSourceClob == null)) 
		 			throw new GeoRasterException("-13464;No source LOB specified.");
			
			// With no image BLOB, the header CLOB is the only input, so only georeferencing can
			// change.
			if (iSourceBlob == null) {
				fromGeor = 1;
			}	

			if (hSourceClob != null) {
				try {
					// create parses the header CLOB in the given header format; both catches
					// rethrow what they receive unchanged.
					srsAdapter0 = GeoRasterSRSAdapter.create(hSourceFormat, hSourceClob);	

				} catch (SQLException sql_ex) {
                    throw sql_ex;
				}
                catch (Exception ex) {
                    throw ex;
				}
			}

			if (geoRaster != null) {
					geofor = geoRaster;
			} else {
 				throw new GeoRasterException("-13406;"); // Georaster object is NULL
			}


			if (fromGeor == 1) {
				// load reads the GeoRaster metadata through the connection; a null metadata object
				// means the STRUCT refers to no stored raster, which the next line reports with
				// its raster id and raster data table.
				JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geofor, conn, false, serverside);
				if (jgra.getMetadataObject() == null) 
					throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
				srsAdapter0.setSRS(jgra.m_jgeor);
					
				// parseStorageParam hands back the same adapter with its fields set, or null when
				// a client-side value is wrong.
				JGeoRasterAdapter jgraDest = parseStorageParam(storageParam, jgra);
				// setValsWFOnly prepares an update of georeferencing only, and store writes it
				// back and returns the updated STRUCT.
				jgraDest.setValsWFOnly(conn);
				
				geofor = jgraDest.store(conn);
					
			} else {
				// iSourceBlob != null
				JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geofor, conn, false, serverside);
				// Storage parameters are applied before the source is read, so the compression and
				// blocking choices are known when doImport picks a path.
				jgra = parseStorageParam(storageParam, jgra);

				iSourceIS = iSourceBlob.getBinaryStream();
				// Passing true makes the wrapped stream able to seek backwards, which the seek(0)
				// after the signature check and the GeoTIFF parse both rely on.
				iStream = SeekableStream.wrapInputStream(iSourceIS, true);
				int jp2Status = 0; 

				// 1 = JPEG signature, 2 = JP2 signature box
                int firstWord = iStream.readInt();
				// toBinaryString drops leading zeros, so a first int whose top 16 bits match the
				// pattern yields all 32 bits and startsWith compares exactly those 16 bits; such a
				// source gets jp2Status 1.
				String firstWordBits = Integer.toBinaryString(firstWord);
				if (firstWordBits.startsWith("1111111111011000")) {
					jp2Status = 1;
				} else if (firstWord == 12) {
                    // A first int of 12 leads to reading two more ints; the source counts as JP2
                    // (jp2Status 2) only when both of them equal the expected constants, and
                    // otherwise jp2Status stays 0.
                    int isJp2Signature = 1;
                    int boxType = iStream.readInt();
                    int boxContent = iStream.readInt();
                    if (boxType != 1783636000)
                        isJp2Signature = 0;
                    else {
                        if (boxContent != 218793738)
                            isJp2Signature = 0;
                    }
                    if (isJp2Signature != 0)
                        jp2Status = 2;
                }


                // Rewinds so that the GeoTIFF parser and the decoder read the stream from its
                // first byte.
                iStream.seek(0);

				// For GEOTIFF input, the SRID seed comes from the header CLOB when one was given
				// and otherwise from the target raster. parseGeotiff may replace it, and the
				// adapter that results takes the place of the header adapter.
				if (iSourceFormat.toUpperCase().compareTo("GEOTIFF") == 0) {
					int gtfSRID = 0;
					if (srsAdapter0 != null) {
						gtfSRID = srsAdapter0.getSRID();
					} else {
						gtfSRID = jgra.getSRID();
					}
                    GeoRasterSRSAdapter srsAdapter1 = new GeoRasterSRSAdapter();
                    srsAdapter1.setSRID(gtfSRID);

                    try
			        {
			          srsAdapter1.parseGeotiff(iStream, conn);
   			          gtfSRID = srsAdapter1.getSRID(); 
			          srsAdapter0 = srsAdapter1;
			        }
			        catch (GeoRasterException e)
			        {
			            // A -13498 error is raised again with a fixed message; any other
			            // GeoRasterException passes through as it is.
			            if (e.getMessage().startsWith("-13498;"))
			                throw new GeoRasterException("-13498;The geotiff libraries were not found.");
			            else
			                throw e;
			        }

				}
												
	
				// With raster=false (getGtfRaster returns false), only the GeoTIFF georeferencing
				// is stored and the pixel data is left alone.
				if ((iSourceFormat.toUpperCase().compareTo("GEOTIFF") == 0) && (!jgra.getGtfRaster())) {
 
					if (jgra.getMetadataObject() == null) 
							throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
					jgra.setSRS(srsAdapter0);
					jgra.setValsWFOnly(conn);
					
					geofor = jgra.store(conn);
					
				} else {
					jgra.overwriteHandler(conn);
					
					// storageParam is passed again, so doImport parses it a second time on the
					// adapter that is already configured.
					geofor = doImport(iStream, jgra, storageParam, srsAdapter0, geofor, conn, jp2Status);
				}
				
				iStream.close();
				iSourceIS.close();

			} // else for fromGeor == 1

		} catch (OutOfMemoryError ex) {
			// OutOfMemoryError is not an Exception, so this separate catch is what maps it to
			// -13483 before the general catch sees anything.
			throw new GeoRasterException("-13483;");
		} catch (Exception ex) {
			throw ex;
		}
		finally {
			hSourceClob = null;
			if (iStream != null)
				iStream.close();
			if (iSourceIS != null)
				iSourceIS.close();
		}
		// The stored object is converted with getOracleSTRUCT before it is handed back to the
		// caller.
		return JGeoRaster.getOracleSTRUCT(geofor);
	}

	/**
	 * Imports successive images from one stream into the matching STRUCTs; after each image,
	 * moveToNextImageJP2 moves the adapter on to the next target. The array is filled in place and
	 * returned, and an empty array imports nothing.
	 */
	public static STRUCT[] doImport(SeekableStream iStream, 
            JGeoRasterAdapter jgra, 
            final String storageParam,
            GeoRasterSRSAdapter srsAdapter0,
            STRUCT[] geofor, 
            Connection conn,
            int jp2Status) throws GeoRasterException, Exception {
		for (int ij = 0; ij < geofor.length; ij++) {
			
			geofor[ij] = doImport(iStream, jgra, storageParam, srsAdapter0, geofor[ij], conn, jp2Status);
			jgra.moveToNextImageJP2(conn, serverside);
	
		}
		return geofor;

	}


	/**
	 * Stores the stream into one GeoRaster. If the source is JPEG and the target compression is
	 * JPEG-F, or the source is JP2, and no explicit block size calls for reblocking, the encoded
	 * bytes go to storeFromStream without being decoded. Otherwise JAI's stream operator decodes
	 * the image and store writes the pixels. Returns null when parsing the parameters on the
	 * client side failed.
	 */
	public static STRUCT doImport(SeekableStream iStream, 
            JGeoRasterAdapter jgra, 
            final String storageParam,
            GeoRasterSRSAdapter srsAdapter0,
            STRUCT geofor, 
            Connection conn,
            int jp2Status) throws GeoRasterException, Exception {

        // A client-side value error makes parseStorageParam return null, and this method then
        // returns null as well.
        if (storageParam!=null)
            jgra = parseStorageParam(storageParam, jgra);
        
        if (jgra == null) {
            return null;
        }


        // True once the encoded bytes have been stored directly, so that no JAI image is built
        // below.
        boolean dummyImg = false;

        if (jp2Status == 1) {
                if ((jgra.getCompressionFormat().compareTo("JPEG-F") == 0)) {
                    // Direct storage is allowed when blocking is not required or any block size is
                    // left at -1. With compression=JPEG-F alone, parseStorageParam sets mustBlock
                    // to true and all sizes to -1, so this path is taken.
                    if (!jgra.getMustBlock() ||
                        jgra.getBlockSizeX() == -1 || jgra.getBlockSizeY() == -1 || jgra.getBlockSizeB() == -1) {
                        geofor = jgra.storeFromStream(conn, iStream, srsAdapter0, geofor, "JPEG", true);
                        dummyImg = true;
                    }
                }
        } else if (jp2Status == 2) {
            // JP2 input is rejected when running inside the database.
            if (serverside)
                throw new GeoRasterException("-13464;JP2 format not supported");

            // For JP2-F targets the JP2 stream is stored as it is; an explicit block size cannot
            // be honoured on this path and raises -13485.
            if ((jgra.getCompressionFormat().compareTo("JP2-F") == 0)) {
               if (!jgra.getMustBlock() ||
                    jgra.getBlockSizeX() == -1 || jgra.getBlockSizeY() == -1 || jgra.getBlockSizeB() == -1) {
                    geofor = jgra.storeFromStream(conn, iStream, srsAdapter0, geofor, "JP2", true);
                    dummyImg = true;
                } else {
                    // Blocking is not supported for JP2-F storage
                    throw new GeoRasterException("-13485;Blocking is not supported for this operation.");
                }
            } else {
                // Other target compressions still pass the JP2 stream to storeFromStream, but with
                // false as the last argument instead of true.
                geofor = jgra.storeFromStream(conn, iStream, srsAdapter0, geofor, "JP2", false);
                dummyImg = true;
            }
        }
        if (!dummyImg) {
            RenderedOp jaiImage = null;
            try {
                ParameterBlock paramBlock = new ParameterBlock();
                paramBlock.add(iStream);
                // JAI's "stream" operator builds a decoder from the seekable stream; being a
                // RenderedOp, it decodes pixels only when they are requested.
                jaiImage = jai.create("stream", paramBlock);
                
                if (jaiImage == null) {
                    throw new GeoRasterException ("-13464; "+ "The input image data could not be parsed. " +
							  	  	  			  "The image may be corrupt or its format may be unsupported.");
                }

                // JPEG sources go through toRGB and other sources through fixOrdBandOffset, so
                // byte images with three or four bands reach store with band offsets starting at
                // 0, 1, 2.
                if (jp2Status == 1) {
               	    RenderedOp image2rgb = toRGB(jaiImage);
                    geofor = jgra.store(conn, image2rgb, srsAdapter0, geofor);
                    image2rgb.dispose();
                } else {
                	jaiImage = fixOrdBandOffset(jaiImage);
                    geofor = jgra.store(conn, jaiImage, srsAdapter0, geofor);
                }
            } catch (Exception ex) {
                throw ex;
            }
            finally {
                // Disposing the decoded image in finally frees its JAI resources whether or not
                // store succeeded.
                if (jaiImage != null)
                    jaiImage.dispose();
                jaiImage = null; 
            }
        }
            
        return geofor;

    }

	/**
	 * Returns the image unchanged unless it has exactly three bands. Otherwise an identity
	 * bandcombine copies the bands into a ComponentSampleModel that keeps the source strides but
	 * has band offsets 0, 1, 2, so band 0 comes first in each pixel. The casts throw
	 * ClassCastException if the source sample model is of another kind.
	 */
	public static RenderedOp toRGB(RenderedOp image) {
		if (image.getSampleModel().getNumBands() != 3)
			return image;

		// Each row picks one source band; the fourth column is a constant added to the result, and
		// here it is zero.
		double[][] matrix = {{1.0, 0.0, 0.0, 0.0}, {0.0, 1.0, 0.0, 0.0}, {0.0, 0.0, 1.0, 0.0}};			
		int red_offset = 0;
		int green_offset = 1;
		int blue_offset = 2;
	      
		// Strides are taken from the source so the output keeps the same pixel packing.
		int pixelStride = ((ComponentSampleModel)image.getSampleModel()).getPixelStride();
		int scanlineStride = ((ComponentSampleModel)image.getSampleModel()).getScanlineStride();		 		
	        
		SampleModel sm = new ComponentSampleModel(
				image.getSampleModel().getDataType(),
				image.getSampleModel().getWidth(), 
				image.getSampleModel().getHeight(), 
				pixelStride, 
				scanlineStride,
	        		  	new int[]{ red_offset, green_offset, blue_offset } );

		ImageLayout layout = new ImageLayout();
		layout.setSampleModel(sm);

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(image);
		pb.add(matrix);

		// The layout hint makes bandcombine use this sample model instead of the one it would
		// choose itself.
		RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

		return jai.create("bandcombine", pb, hints);
	} 
	
	/**
	 * Acts only on byte images with 3 or 4 bands whose first three band offsets are not already 0,
	 * 1, 2. For example, offsets {2,1,0} become {0,1,2} through an identity bandcombine with a
	 * pixel-interleaved sample model. Any other image is returned unchanged.
	 */
	public static RenderedOp fixOrdBandOffset(RenderedOp image) {
		if (image.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE || 
				(image.getSampleModel().getNumBands() < 3 || image.getSampleModel().getNumBands() > 4)) 
			return image;
		
		int[] bandOffsets = ((ComponentSampleModel)image.getSampleModel()).getBandOffsets();
		if (bandOffsets[0] == 0 && bandOffsets[1] == 1 && bandOffsets[2] == 2) {
			return image;
		}
		
		// The offsets are rewritten to 0..n-1, so a four-band image ends up with {0,1,2,3}.
		for (int bnd = 0; bnd < bandOffsets.length; bnd++) {
			bandOffsets[bnd] = bnd;
		}
		// An identity matrix of n rows and n+1 columns; for n=3, row 1 is {0,1,0,0}, and the last
		// column is the zero constant.
		double[][] matrix = new double[bandOffsets.length][bandOffsets.length + 1];
		for (int rw = 0; rw < bandOffsets.length; rw++) {
			for (int cl = 0; cl < bandOffsets.length+1; cl++) {
				matrix[rw][cl] = rw == cl ? 1.0 : 0.0;
			}
		} 
		int pixelStride = ((ComponentSampleModel)image.getSampleModel()).getPixelStride();
		int scanlineStride = ((ComponentSampleModel)image.getSampleModel()).getScanlineStride();		 		
	    
		SampleModel sm = RasterFactory.createPixelInterleavedSampleModel(
				image.getSampleModel().getDataType(), 
				image.getSampleModel().getWidth(), 
				image.getSampleModel().getHeight(), 
				pixelStride, 
				scanlineStride,
				bandOffsets );
	
		ImageLayout layout = new ImageLayout();
		layout.setSampleModel(sm);

		RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(image);
		pb.add(matrix);

		return jai.create("bandcombine", pb, hints);
	
	}
		
    /**
     * Checks a storage parameter string and writes its settings onto jgrAdapter, returning that
     * same adapter. Keys must appear in importKeywords, and then spatialextent, compression with
     * quality or ratio, colorspace, geotiff, raster, srid, blocking and blocksize are each checked
     * and applied in turn. A null or blank string changes nothing. Bad values throw when
     * serverside is true; on the client, bad quality, ratio, srid or block size numbers print a
     * message and return null, so callers must handle null.
     */
    public static JGeoRasterAdapter parseStorageParam(final String storageParam, JGeoRasterAdapter jgrAdapter) throws Exception
    {

        StringTokenizer st_blocksize;

        // Stays 1 until a blocking or blocksize key is seen; if it is still 1 at the end, no
        // blocking was specified at all.
        int blockingNeeded = 1;

        if (storageParam != null)
        {
            String origStorage = storageParam.trim();

            if (origStorage.compareTo("") != 0)
            {
                int bbx = -1;
                int bby = -1;
                int bbb = -1;
                boolean tiling = false;
                Properties props = null;


                /* 
                 *  Any blank space or comma (,) outside of parentheses is converted into a semi-colon (;) symbol.
                 *  This provides for more flexibility in the form of the storage parameters.
                 */
                int inParanthesis = 1;

                // Commas and spaces outside parentheses become semicolons. One character is
                // swapped for one, so jjj stays aligned with the string. For example,
                // "compression=DEFLATE blocksize=(512,512)" becomes
                // "compression=DEFLATE;blocksize=(512,512)", and the comma inside the parentheses
                // stays.
                for (int jjj = 0; jjj < origStorage.length(); jjj++)
                {

                    char origS = origStorage.charAt(jjj);

                    if (origS == '(')
                        inParanthesis = 0;
                    if (origS == ')')
                        inParanthesis = 1;

                    if (inParanthesis != 0)
                    {

                        if ( (origS == ',') || (origS == ' ') )
                        {
                            String prefix = origStorage.substring(0,jjj);
                            prefix += ";";
                            String suffix = origStorage.substring(jjj+1);

                            origStorage = prefix+suffix;
                        }
                    }
                }


                // Each key=value pair now sits on its own line, the form that Properties.load
                // reads; lowercasing makes both keys and values case-insensitive.
                String origStorage1 = origStorage.replace(';', '\n');


                origStorage1 = origStorage1.toLowerCase();

                props = new Properties();

                ByteArrayInputStream input = new ByteArrayInputStream(origStorage1.getBytes());

                // If a key appears twice, Properties keeps its last value.
                props.load(input);
                  
                 try
                 {
                    boolean inputOK = true;
                    String errorKeyword = "";
                    // The first key not found in entry 0 of any importKeywords row ends the check,
                    // and -13407 is raised naming that key.
                    for ( Iterator iter = props.keySet().iterator() ; iter.hasNext() ; )
                       {
                           String key = (String)iter.next();
                           key = key.trim();

                           boolean keyword_defined = false;

                           for (int ii=0; ii< importKeywords.length; ii++)
                           {

                               if (key.toLowerCase().compareTo(importKeywords[ii][0]) == 0)
                               {

                                   keyword_defined = true;

                                   break;
                               }
                           }

                           if (!keyword_defined) {
                               
                               errorKeyword = key;
                               inputOK = false;
                               break;
                           }
                       }
                    if (!inputOK)
                        throw new GeoRasterException("-13407;: " + errorKeyword);


                    if (!props.isEmpty())
                    {
                        // spatialextent must be true or false; any other value raises -13407.
                        String spex = props.getProperty("spatialextent");
                        if (spex != null)
                        {
                            spex = spex.trim();
                            if (spex.toUpperCase().compareTo("TRUE") == 0)
                                jgrAdapter.setSpExtFlag(true);
                            else if (spex.toUpperCase().compareTo("FALSE") == 0)
                                jgrAdapter.setSpExtFlag(false);
                            else
                                throw new GeoRasterException("-13407;: Invalid value for spatialextent parameter: " + spex);

                        }

                        // The value must match one of row 2's entries. JPEG-B is stored as JPEG-F,
                        // and the chosen name is stored uppercased.
                        String sptyp = props.getProperty("compression");
                        if (sptyp != null)
                        {
                            boolean sptypOK = false;
                            sptyp = sptyp.trim();
                            // Begin with 1, to check for JPEG-B
                            for (int ii=1; ii< importKeywords[2].length; ii++)
                            {

                                if (sptyp.toUpperCase().compareTo(importKeywords[2][ii]) == 0)
                                {
                                    sptypOK = true;
                                    break;
                                }
                            }
                            if (!sptypOK)
                                throw new GeoRasterException("-13464;"+sptyp+" not supported");

                            if (sptyp.toUpperCase().compareTo("JPEG-B") == 0)
                                sptyp = "JPEG-F";
                            jgrAdapter.setCompressionFormat(sptyp.toUpperCase());

                            // quality is read only when a compression key is present and the
                            // format is JPEG, and it must lie in 0..100: quality=75 sets 75, while
                            // quality=101 fails.
                            String spqty = props.getProperty("quality");
                            if (spqty != null && (sptyp.toUpperCase().compareTo("JPEG-B") == 0 ||
                                                    sptyp.toUpperCase().compareTo("JPEG-F") == 0))
                            {
                                try
                                {
                                    int qlty = Integer.parseInt(spqty.trim());

									if (qlty < 0 || qlty > 100) {
										
										if (!serverside) {
											System.out.println("The compression quality value specified is outside the range between 0 and 100.");
											return null;
										}
										else
											throw new GeoRasterException("-13485; The compression quality value specified is outside the range between 0 and 100.");
									}
                                    jgrAdapter.setCompressionQuality(qlty);

                                }
                                catch (NumberFormatException formatExc)
                                {
									if (!serverside) 
									{
										System.out.println("The compression quality value specified is invalid.");
										return null;
									}
									else
                                    	throw new GeoRasterException("-13485; The compression quality value specified is invalid.");

                                }

                            }

                            // ratio is read only for JP2 compression values and must not be
                            // negative; with JPEG or DEFLATE compression it is ignored.
                            String sprto = props.getProperty("ratio");
                            if (sprto != null && (sptyp.toUpperCase().compareTo("JP2-C") == 0 || sptyp.toUpperCase().compareTo("JP2-F") == 0))
                            {
                                try
                                {
                                    float rto = Float.parseFloat(sprto.trim());

									if (rto < 0) {
										if (!serverside) 
										{
											System.out.println("The compression ratio value specified is less than 0.");
											return null;
										}
										else
										throw new GeoRasterException("-13485; The compression ratio value specified is less than 0.");
									}
                                    jgrAdapter.setCompressionRatio(rto);

                                }catch (NumberFormatException formatExc)
                                {
									if (!serverside) 
									{
										System.out.println("The compression ratio value specified is not recognized to be a number.");
										return null;
									}
									else
                                    	throw new GeoRasterException("-13485; The compression ratio value specified is not recognized to be a number.");

                                }

                            }

                        }

                        // colorspace is checked against row 7 (MULTI or RGB) and stored
                        // uppercased.
                        String spctsp = props.getProperty("colorspace");
                        if (spctsp != null)
                        {

                            spctsp = spctsp.trim();
                            boolean cspaceOK = false;
                            // Begin with 1, index 0 holds the keyword itself
                            for (int ii=1; ii< importKeywords[7].length; ii++)
                            {

                                if (spctsp.toUpperCase().compareTo(importKeywords[7][ii]) == 0)
                                {
                                    cspaceOK = true;
                                    break;
                                }
                            }

                            if (cspaceOK)
                            {
                                jgrAdapter.setJP2ColorSpace(spctsp.toUpperCase());
                            }
                            else
                            {
                                //Invalid colorspace storage parameter
                                throw new GeoRasterException("-13407;: Invalid value for colorspace storage parameter: " + spctsp);
                            }
                        }

                        // geotiff is checked against row 4; true marks the adapter so that a
                        // TIFF-looking file is handled as GeoTIFF by the file loader.
                        String spgtf = props.getProperty("geotiff");
                        boolean gtfOK = false;
                        if (spgtf != null)
                        {
                            boolean spgtfOK = false;
                            spgtf = spgtf.trim();

                            // Begin with 1, to check for TRUE?FALSE?
                            for (int ii=1; ii< importKeywords[4].length; ii++)
                            {

                                if (spgtf.toLowerCase().compareTo(importKeywords[4][ii]) == 0)
                                {
                                    spgtfOK = true;
                                    break;
                                }
                            }

                            if (spgtfOK)
                            {
                                if (spgtf.toUpperCase().compareTo("TRUE") == 0)
                                    gtfOK = true;
                                else if (spgtf.toUpperCase().compareTo("FALSE") == 0)
                                    gtfOK = false;
                                jgrAdapter.setIsGeotiff(gtfOK);
                            }
                            else
                            {
                                //Invalid geotiff storage parameter
                                throw new GeoRasterException("-13407;: Invalid value for geotiff storage parameter: " + spgtf);
                            }
                        }

                        // raster is checked against row 8; raster=false makes GeoTIFF imports
                        // store only the georeferencing.
                        String rsOnly = props.getProperty("raster");
                        boolean rsOnlyOK = true;
                        if (rsOnly != null)
                        {
                            boolean rsOnlyParOK = false;
                            rsOnly = rsOnly.trim();

                            // Begin with 1, to check for TRUE?FALSE?
                            for (int ii=1; ii< importKeywords[8].length; ii++)
                            {

                                if (rsOnly.toLowerCase().compareTo(importKeywords[8][ii]) == 0)
                                {
                                    rsOnlyParOK = true;
                                    break;
                                }
                            }

                            if (rsOnlyParOK)
                            {
                                if (rsOnly.toUpperCase().compareTo("TRUE") == 0)
                                    rsOnlyOK = true;
                                else if (rsOnly.toUpperCase().compareTo("FALSE") == 0)
                                    rsOnlyOK = false;
                                jgrAdapter.setGtfRaster(rsOnlyOK);
                            }
                            else
                            {
                                //Invalid raster storage parameter
                                throw new GeoRasterException("-13407;: Invalid value for raster storage parameter: " + rsOnly);
                            }
                        }

                        // Check for SRID
                        String srid_str = props.getProperty("srid");
                        // An srid that is not numeric prints a message and returns null on the
                        // client, and raises -13407 on the server.
                        if (srid_str != null)
                        {
                            try
                            {
                                int sridVal = Integer.parseInt(srid_str.trim());
                                jgrAdapter.setSRID(sridVal);
                            }
                            catch (NumberFormatException formatExc)
                            {
								if (!serverside) 
								{
									System.out.println("The srid value specified is invalid.");
									return null;
								}
								else{
									throw new GeoRasterException("-13407; The srid value specified is invalid.");
								}

                            }
                        }

                        // The first letter of the value decides: t turns tiling on, f turns it
                        // off, and o (optimalpadding) turns tiling on and also sets optimizeBlock.
                        // Any of them clears blockingNeeded.
                        String blockingstring = props.getProperty("blocking");
                        if (blockingstring != null)
                        {
                            boolean blockingstringOK = false;
                            blockingstring = blockingstring.trim();

                            // Begin with 1, index 0 holds the keyword itself
                            for (int ii=1; ii< importKeywords[0].length; ii++)
                            {

                                if (blockingstring.toLowerCase().compareTo(importKeywords[0][ii]) == 0)
                                {
                                    blockingstringOK = true;
                                    break;
                                }
                            }

                            if (blockingstringOK)
                            {
                                if (blockingstring.toUpperCase().startsWith("T"))
                                {
                                    tiling = true;
                                    blockingNeeded = 0;
                                }
                                else if (blockingstring.toUpperCase().startsWith("F"))
                                {
                                    tiling = false;
                                    blockingNeeded = 0;
                                }
                                else if (blockingstring.toUpperCase().startsWith("O"))
                                {
                                    tiling = true;
                                    blockingNeeded = 0;
									jgrAdapter.optimizeBlock = true;
                                }
                            }
                            else
                                //Invalid blocking string
                                throw new GeoRasterException("-13408;");

                        }


                        // blocksize is read unless blocking=false was given. Tokens split on
                        // parentheses and commas: the first number is the row size (bby), the
                        // second the column size (bbx), and an optional third the band size.
                        // blocksize=(512,256) gives bby=512, bbx=256 and bbb=-1; (512) or four
                        // numbers raise -13408.
                        if (tiling || blockingNeeded == 1) {
                            try {
                                String blkSize = props.getProperty("blocksize");
                                if (blkSize != null)
                                {
                                    blkSize = blkSize.trim();
                                    tiling = true;
                                    blockingNeeded = 0;
                                    st_blocksize = new StringTokenizer(blkSize, "(,)");

                                    if (st_blocksize.countTokens() < 2)
                                        // INVALID blocking specification
                                        throw new GeoRasterException("-13408;");
                                    String firstToken = (st_blocksize.nextToken()).trim();
                                    String secondToken = (st_blocksize.nextToken()).trim();
                                    String thirdToken = null;
                                    if (st_blocksize.hasMoreTokens())
                                    {
                                        thirdToken = (st_blocksize.nextToken()).trim();
                                        if (st_blocksize.hasMoreTokens())
                                            throw new GeoRasterException("-13408;");
                                    }

                                    bbx = Integer.parseInt(secondToken);
                                    if (bbx <= 0)
                                        // INVALID blocking specification
                                        throw new GeoRasterException("-13408;");
                                    bby = Integer.parseInt(firstToken);
                                    if (bby <= 0)
                                        // INVALID blocking specification
                                        throw new GeoRasterException("-13408;");
                                    if (thirdToken != null)
                                    {
                                        bbb = Integer.parseInt(thirdToken);
                                        if (bbb <= 0)
                                            // INVALID blocking specification
                                            throw new GeoRasterException("-13408;");
                                    }
                                }
                            }
                            catch (NumberFormatException formatExc)
                            {
								if (!serverside) 
								{
									System.out.println("Invalid blocking specification: one or more block sizes were not recognized to be numeric values.");
									return null;
								}
								else{
									// INVALID blocking specification:One or more block sizes were not recognized to be numeric values
									throw new GeoRasterException("-13408;");
								}
                            }
                        }

                        // Tiling with no sizes given defaults to 256 by 256.
                        if (tiling)
                        {
                            if ((bbx == -1) && (bby == -1))
                            {
                                bbx = 256;
                                bby = 256;
                            }
                            else if ((bbx == -1) || bby == -1)
                            {
                                // INVALID blocking specification
                                throw new GeoRasterException("-13408;");
                            }
                        }
                        // With neither a blocking nor a blocksize key, the sizes stay -1 but
                        // mustBlock is set to true, which doImport treats as no explicit block
                        // size.
                        if (blockingNeeded == 1)
                        {
                            bbx = -1;
                            bby = -1;
                            bbb = -1;
                            tiling = true;
                        }

                        jgrAdapter.setBlockSizeX(bbx);
                        jgrAdapter.setBlockSizeY(bby);
                        jgrAdapter.setBlockSizeB(bbb);
                        jgrAdapter.setMustBlock(tiling);
                    }
                }
                catch (Exception stexc)
                {

                    input.close();
                    props = null;
                    input = null;

                    throw stexc;
                }

                finally
                {
                  if (input != null)
                   input.close();
                }
            }
        }
        return jgrAdapter;
    }

    /**
     * Server entry point that imports the file named fileName0 into georStruct[0] without a world
     * file, returning "NONE" or the code;message string.
     */
    public static String loadFromFile(final String fileFormat0, String hFileFormat, 	    
	        final String fileName0, 
	        final String storageParam,
	        STRUCT[] georStruct) throws GeoRasterException, IOException  {

		String return_value = "NONE";

        if (georStruct[0] == null) {
        	throw new GeoRasterException("-13406;");
        }
        try { 
        	Connection conn=DriverManager.getConnection("jdbc:default:connection:");     
            serverside = true;
            georStruct[0] =loadFromFile(fileFormat0, fileName0, null, null, storageParam, georStruct[0], conn);
        }
        catch (Exception ex)
        {
        	serverside = false;

            return_value = handleImportException(ex);

        }
        return return_value;
	}
    /**
     * Server entry point with a world file: hFileFormat0 and fileName1 name the header format and
     * the header file, and fileName1 may take the form "name,srid". Returns "NONE" or the error
     * string, and clears serverside after the attempt.
     */
    public static String loadFromFile(final String fileFormat0, final String hFileFormat, 
    								  final String fileName0, final String hFileFormat0, 
    								  final String hFileName0, final String fileName1, final String storageParam,
    								  STRUCT[] georStruct) throws GeoRasterException, IOException  {

		String return_value = "NONE";

        if (georStruct[0] == null) {
        	throw new GeoRasterException("-13406;");
        }
        try { 
        	serverside = true;
        	Connection conn=DriverManager.getConnection("jdbc:default:connection:"); 
            georStruct[0] =loadFromFile(fileFormat0, fileName0, hFileFormat0, fileName1, storageParam, georStruct[0], conn);
            serverside = false;
        }
        catch (Exception ex)
        {
        	serverside = false;

            return_value = handleImportException(ex);

        }
        return return_value;
	}

	/**
	 * Client-callable form that takes a connection and has no world file; the stored object is
	 * converted with getOracleSTRUCT.
	 */
	public static STRUCT loadFromFile(final String fileFormat0, 
            final String fileName0, 
            final String storageParam,
            STRUCT geoRaster,
            Connection conn) throws SQLException, IOException, Exception {
		
		return JGeoRaster.getOracleSTRUCT(loadFromFile(fileFormat0, fileName0, null, null, storageParam, geoRaster, conn));
	} 

    private static boolean isPowerOfTwo(int x)
    {
        int res = (int)Math.pow(2, (int)(Math.log(x)/Math.log(2)));
        if (res == x)
            return true;
        else 
            return false;
    }

	/**
	 * Imports one file into several GeoRaster targets through the array form of doImport. JPEG
	 * files, the GEOTIFF format and world-file-only imports are rejected here. On the client,
	 * errors are printed and null is returned; on the server they are thrown.
	 */
	public static STRUCT[] loadFromFile(final String fileFormat0, 
            final String fileName0, 
            final String iworldFormat, 
            String iworldName,
            final String storageParam,
            STRUCT[] geoRaster,
            Connection conn) throws Exception, GeoRasterException {
		GeoRasterSRSAdapter srsAdapter0 = null;
		JGeoRasterAdapter jgra = null;
        int tiffStatus = 0;
        FileSeekableStream iStream=null;
        
        try {
        	boolean worldOnly = false;
    		if (fileName0 == null || fileName0.trim().compareTo("") == 0)  {
    			if (iworldName == null || iworldName.trim().compareTo("") == 0) 
    				throw new GeoRasterException("-13464;No source file specified.");
    			worldOnly = true;
    		}
	    	
	        String fileName1 = "";
	        int headerSRID = 0;
	        // iworldName may take the form "name,srid": "img.tfw,4326" gives the name img.tfw and
	        // SRID 4326. A non-zero SRID given this way overrides the one parsed from the world
	        // file.
	        if (iworldName != null && iworldName.compareTo("") != 0) {
		        // "name,srid" form
		        StringTokenizer st_str = new StringTokenizer(iworldName, ",");
		        if (st_str.countTokens() == 2) {
		        	fileName1 = (st_str.nextToken()).trim();
		        	headerSRID = Integer.parseInt((st_str.nextToken()).trim());
		        	iworldName = fileName1;
		        }
	            srsAdapter0 = GeoRasterSRSAdapter.create(iworldFormat, iworldName);
	            if (headerSRID == 0) {
		            headerSRID = srsAdapter0.getSRID();
	            }
	            srsAdapter0.setSRID(headerSRID);
	        } 

            int jp2Status = 0;				
							
            // Every target must be non-null before anything is read.
            for (int i = 0; i < geoRaster.length; i++) {
        		if (geoRaster[i] == null) { 
            		throw new GeoRasterException("-13406;"); // Georaster object is NULL
        		}
	        }

			
	    	if (!worldOnly) {	
	            jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geoRaster, conn, false, serverside);
		        File iFile = new File(fileName0);	    
		      	if (!iFile.canRead())
		     	throw new GeoRasterException("-13464; File not found or cannot be read.");
		    	iStream = new FileSeekableStream(iFile);
		    		
	            int firstWord = iStream.readInt();
				String firstWordBits = Integer.toBinaryString(firstWord);
				// A source that starts with the JPEG pattern is refused here, before any storage
				// parameter is applied.
				if (firstWordBits.startsWith("1111111111011000")) {
                	throw new GeoRasterException("-13464;This operation is supported only for JP2 format input files.");

				} else {
					if (firstWord == 12) {
	                    int isJp2Signature = 1;
	                    int boxType = iStream.readInt();
	                    int boxContent = iStream.readInt();
				        if (boxType != 1783636000)
				            isJp2Signature = 0;
				        else {
				            if (boxContent != 218793738)
				                isJp2Signature = 0;
				        }
				        if (isJp2Signature != 0)
				            jp2Status = 2;
				    } else {
				    	iStream.seek(0);
						tiffStatus = 0;
				    }
				    // Rewinds after the signature check so that doImport reads the file from its
				    // first byte.
				    iStream.seek(0);

                    jgra = parseStorageParam(storageParam, jgra);
					if ((fileFormat0.toUpperCase().compareTo("GEOTIFF") == 0 || 
						(jgra.isGeotiff() && (tiffStatus != 0)))) {
		 				throw new GeoRasterException("-13464;This operation is supported only for JP2 format input files.");
					}
				}
    		}

			if (worldOnly) {
		 			throw new GeoRasterException("-13464;Importing only world file currently not supported for this operation.");
		    }


            jgra.overwriteHandler(conn);
            // A non-zero SRID from the world file replaces the raster's current SRID; with 0 the
            // raster keeps its own.
            jgra.setSRID(headerSRID != 0 ? headerSRID : jgra.getSRID());

            // The storage parameters were already applied, so null is passed to keep doImport from
            // parsing them a second time.
            geoRaster = doImport(iStream, jgra, null, srsAdapter0, geoRaster, conn, jp2Status);
            
			iStream.close();

    	    return geoRaster;
			
        }catch (OutOfMemoryError  ex) {
            if (!serverside) {
                System.out.println("Insufficient memory for the specified GeoRaster data.");
                return null;
            }
            else
                throw new GeoRasterException("-13483;");
        } 
        catch (Exception ex0) {

	          if (!serverside)
	          {
	            if (ex0.getClass().getName().trim().endsWith("GeoRasterException"))
	            {
	                String geor_str = ex0.getMessage();
	                // Drops the last character of the message, so "-13406;" is printed as
	                // ORA-13406.
	                geor_str = geor_str.substring(0,geor_str.length()-1);
	                System.out.println("Error occurred. Please refer to oracle error code ORA" + geor_str);
	                return null;
	            }
	            else
	            {
	                System.out.println(ex0.getClass().getName() + ": " + ex0.getMessage());
	                return null;
	            }
	          }
	
	          else
	            throw ex0;
            
        }

        catch (Error e)
        {
          // Errors other than OutOfMemoryError are printed on the client and become -13464 on the
          // server.
          if (!serverside)
          {
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            return null;
          }
          else
			throw new GeoRasterException("-13464;" + e.getMessage());
			
        }
        finally
        {
          if (iStream != null)
            iStream.close();
        }
        
}

	/**
	 * Runs loadFromFilePrivileged under doPrivileged so that file reads use this code's
	 * permissions; the wrapped exception is rethrown as it is.
	 */
	public static STRUCT loadFromFile(final String fileFormat0, 
			final String fileName0, final String hFileFormat1, final String fileName1, 
			final String storageParam,
			STRUCT geoRaster,
			Connection conn) throws SQLException, IOException, Exception {

		final String fileFormat0L = fileFormat0;
		final String fileName0L = fileName0;
		final String hFileFormat0L = hFileFormat1;
		final String fileName1L = fileName1;
		final String storageParamL = storageParam;
		final STRUCT geoRasterL = geoRaster;
		final Connection connL = conn;

      try
      {
          return (STRUCT) (AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
              public Object run() throws SQLException, IOException, Exception
              {
            	  return loadFromFilePrivileged(fileFormat0L, fileName0L, hFileFormat0L, fileName1L, storageParamL, geoRasterL, connL);
              }
          }
          ));
      }
      catch (java.security.PrivilegedActionException e)
      {
    	  throw e.getException();
      }


	}

    /**
     * Single-target file import. The source may be JPEG (client side only), JP2 or anything JAI
     * can decode. When fileFormat0 is GEOTIFF, or the file looks like TIFF and geotiff=true was
     * given, its tags are parsed for georeferencing, and with raster=false only that
     * georeferencing is stored. With no image file, the world file alone updates the
     * georeferencing.
     */
    private static STRUCT loadFromFilePrivileged(String fileFormat0, String fileName0, String hFileFormat0, String fileName1, 
            final String storageParam, STRUCT geoRaster, Connection conn) throws SQLException, IOException, Exception {
        
        GeoRasterSRSAdapter srsAdapter0 = null;
        JGeoRasterAdapter jgra = null;
        STRUCT geofor;
        FileSeekableStream iSourceIS = null;

        try {
        	boolean worldOnly = false;
    		if (fileName0 == null || fileName0.trim().compareTo("") == 0)  {
    			if (fileName1 == null || fileName1.trim().compareTo("") == 0) 
    				throw new GeoRasterException("-13464;No source file specified.");
    			worldOnly = true;
    		}
    		
	        String fileName2 = "";
	        int headerSRID = 0;
	        int tiffStatus = 0;
	        boolean gtiffOnly=false;
	        // Same "name,srid" handling as the multi-target loader: a non-zero SRID written after
	        // the comma overrides the one from the header file.
	        if (fileName1 != null && fileName1.compareTo("") != 0) {
		        // "name,srid" form
		        StringTokenizer st_str = new StringTokenizer(fileName1, ",");
		        if (st_str.countTokens() == 2) {
		        	fileName2 = (st_str.nextToken()).trim();
		        	headerSRID = Integer.parseInt((st_str.nextToken()).trim());
		        	fileName1 = fileName2;
		        }
	            srsAdapter0 = GeoRasterSRSAdapter.create(hFileFormat0, fileName1);
	            if (headerSRID == 0) {
		            headerSRID = srsAdapter0.getSRID();
	            }
	            srsAdapter0.setSRID(headerSRID);
	        } 
            
			if (geoRaster != null) {
					geofor = geoRaster;
			} else {
		        	throw new GeoRasterException("-13406;"); // Georaster object is NULL
			}

            int jp2Status = 0;				
							
	    	if (!worldOnly) {	
	            jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geofor, conn, false, serverside);
		        File iFile = new File(fileName0);	    
		      	if (!iFile.canRead())
		     	throw new GeoRasterException("-13464; File not found or cannot be read.");
		    	iSourceIS = new FileSeekableStream(iFile);
		    		
	            int firstWord = iSourceIS.readInt();
				String firstWordBits = Integer.toBinaryString(firstWord);
				if (firstWordBits.startsWith("1111111111011000")) {
					// JPEG files are refused inside the database.
					if (serverside) 
					{
						throw new GeoRasterException("-13464; JPEG file format not supported, use GeoRasterLoader instead.");
					}
	                jp2Status = 1;
				} else {
					if (firstWord == 12) {
	                    int isJp2Signature = 1;
	                    int boxType = iSourceIS.readInt();
	                    int boxContent = iSourceIS.readInt();
				        if (boxType != 1783636000)
				            isJp2Signature = 0;
				        else {
				            if (boxContent != 218793738)
				                isJp2Signature = 0;
				        }
				        if (isJp2Signature != 0)
				            jp2Status = 2;
				    } else {
				    	// Rewinds so that TIFFDirectory reads from the start; at least one
				    	// directory marks the file as TIFF, and a parse failure simply leaves
				    	// tiffStatus at 0.
				    	iSourceIS.seek(0);
						try {
							if (TIFFDirectory.getNumDirectories(iSourceIS) > 0)
			    				tiffStatus = 1;
						} catch (Exception ee) {
							tiffStatus = 0;
						}
				    }
				}
				// Rewinds again so the GeoTIFF parser or doImport sees the whole file.
				iSourceIS.seek(0);

                jgra = parseStorageParam(storageParam, jgra);
				// GeoTIFF handling is chosen either by the format argument or by geotiff=true on a
				// file that looked like TIFF.
				if (fileFormat0.toUpperCase().compareTo("GEOTIFF") == 0 || 
					(jgra.isGeotiff() && (tiffStatus != 0))) {

					gtiffOnly = true;

                    int gtfSRID = 0;
                    if (srsAdapter0 != null) {
                        gtfSRID = srsAdapter0.getSRID();
                    } else {
                        gtfSRID = jgra.getSRID();
                    }
                    GeoRasterSRSAdapter srsAdapter1 = new GeoRasterSRSAdapter();
                    srsAdapter1.setSRID(gtfSRID);

                    try
                    {
			            srsAdapter1.parseGeotiff(iSourceIS, conn);
			            headerSRID = srsAdapter1.getSRID(); 
			            srsAdapter0 = srsAdapter1;
			            // raster=false switches to the georeferencing-only path below, keeping
			            // this jgra.
			            if (!jgra.getGtfRaster())
			            	worldOnly = true;

                    }
                    catch (GeoRasterException e)
                    {
                        if (e.getMessage().startsWith("-13498;"))
                            throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                        else
                            throw e;
                    }
					
				}
						
    		}
    		
			// Georeferencing-only store: a fresh adapter is loaded unless the GeoTIFF branch
			// already prepared one.
			if (worldOnly) {
				if (!gtiffOnly) {
					jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geofor, conn, false, serverside);
				}

                // For world files only headerSRID may not have been initialized
	            if (headerSRID == 0) {
		            // Both ways into this branch (a world file alone, or GeoTIFF tags) leave
		            // srsAdapter0 set, so it can supply the SRID here.
		            headerSRID = srsAdapter0.getSRID();
	            }

	            jgra.setSRID(headerSRID);


				if (jgra.getMetadataObject() == null) 
					throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
				jgra.setSRS(srsAdapter0);
					
				// parseStorageParam is applied again before setValsWFOnly and store write the
				// updated georeferencing.
				JGeoRasterAdapter jgraDest = parseStorageParam(storageParam, jgra);
				jgraDest.setValsWFOnly(conn);
				
				geofor = jgraDest.store(conn);
					
			} else {
                jgra.overwriteHandler(conn);
                // As in the multi-target loader, a non-zero header SRID replaces the raster's SRID
                // before the pixels are imported.
                jgra.setSRID(headerSRID != 0 ? headerSRID : jgra.getSRID());

                geofor = doImport(iSourceIS, jgra, null, srsAdapter0, geofor, conn, jp2Status);
              
	            iSourceIS.close();

			}

    	    return JGeoRaster.getOracleSTRUCT(geofor);
			
        }catch (OutOfMemoryError  ex1) {
            if (!serverside) {
                System.out.println("Insufficient memory for the specified GeoRaster data.");
                return null;
            }
            else
                throw new GeoRasterException("-13483;");
        } 
        catch (Exception ex0) {

	          if (!serverside)
	          {
	            if (ex0.getClass().getName().trim().endsWith("GeoRasterException"))
	            {
	                String geor_str = ex0.getMessage();
	                geor_str = geor_str.substring(0,geor_str.length()-1);
	                System.out.println("Error occurred. Please refer to oracle error code ORA" + geor_str);
	                return null;
	            }
	            else
	            {
	                System.out.println(ex0.getClass().getName() + ": " + ex0.getMessage());
	                return null;
	            }
	          }
	
	          else
	            throw ex0;
            
        }

        catch (Error e)
        {
          if (!serverside)
          {
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            return null;
          }
          else
			throw new GeoRasterException("-13464;" + e.getMessage());
			
        }
        finally
        {
          if (iSourceIS != null)
            iSourceIS.close();
        }

	}

    /**
     * Server entry point that exports to LOBs: iDestBlob[0] receives the image, and hDestClob[0]
     * receives the world file or DGRPC text. exportFromDBPrivilege produces its own error string;
     * only a wrapped checked exception reaches the catch here, whose message is then returned.
     */
    public static String exportFromDB(String iFileFormat0, BLOB[] iDestBlob, 
			String hFileFormat0, CLOB[] hDestClob, 
			String iFilesubsetParam, STRUCT geoRaster) 
			{

		final String iFileFormatL = iFileFormat0;
		final BLOB[] iDestBlobL = iDestBlob;
		final String hFileFormatL = hFileFormat0;
		final CLOB[] hDestClobL = hDestClob;
		final String iFilesubsetParamL = iFilesubsetParam;
		final STRUCT geoRasterL = geoRaster;

		try
		{
		      return (String) (AccessController.doPrivileged(
		      new PrivilegedExceptionAction()
		      {
		          public Object run() throws SQLException, IOException, Exception
		          {
		        	  return exportFromDBPrivilege(iFileFormatL, iDestBlobL, hFileFormatL, hDestClobL, iFilesubsetParamL, geoRasterL);
		          }
		      }
		      ));
		}
		catch (java.security.PrivilegedActionException e)
		{
			return e.getException().getMessage();
		}

	}	
	

    /**
     * Exports the GeoRaster into LOBs. A DGRPC header is written first and may be the whole
     * export. Otherwise the image is read with getImageWithSubset, any world file goes into the
     * CLOB, and the image is written as GeoTIFF through GeoRasterGeoTIFFInterface, through
     * JP2Writer, or through exportToBlob. Returns "NONE" or an error string from
     * handleExportException.
     */
    private static String exportFromDBPrivilege(String iFileFormat0, BLOB[] iDestBlobOri, 
    							 			String hFileFormat0, CLOB[] hDestClobOri, 
    							 			String iFilesubsetParam, STRUCT geoRasterOri) 
    {
    	RenderedImage ri = null;

    	// The English locale makes the world file use '.' as its decimal separator whatever the
    	// server locale is; the pattern gives the scientific notation that calcFormat uses for
    	// long values.
    	DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
        df.applyPattern("0.#################E0");
        df.setMaximumFractionDigits(15);
        
		String return_value = "NONE";
		GeoRasterGeoTIFFInterface grgtiffi = null;
		boolean geotiffFile = false;
		// Set true on entry and reset only when an exception is caught.
		serverside = true;

		try
        { 
          try
          {
        	Connection connOri=DriverManager.getConnection("jdbc:default:connection:");
	        if (iFileFormat0 != null) {
		        if (iFileFormat0.toUpperCase().compareTo("GEOTIFF") == 0) {
		        	geotiffFile = true;
		        }
		        if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
		        	// serverside was just set to true, so JP2 output is rejected at this point.
		        	if (serverside)
		                throw new GeoRasterException("-13463;JP2 format not supported");
		        }
            }

            if (hFileFormat0 != null && hFileFormat0.toUpperCase().compareTo("DGRPC") == 0) {
		    	JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geoRasterOri, connOri, false, serverside);
	        	if (hDestClobOri == null || jgra == null)
	        		throw new GeoRasterException("-13463; DGRPC header format specified, but source GeoRaster data or destination CLOB was null.");
	    	    if (jgra.getMetadataObject() == null) 
			        throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
	    	    GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
                if (srsOut == null)
	    		   	throw new GeoRasterException("-13463;No DGRPC data found for export.");
                int plevel = 0;
	    		int startRow = 0;
	    		int startCol = 0;
	    		if (iFilesubsetParam != null && iFilesubsetParam.length() > 0) {
	    			// Whitespace is removed and the text uppercased before matching, so "pLevel=1,
	    			// cropArea=(10,20,100,100)" gives plevel 1, startRow 10 and startCol 20. The
	    			// level pattern takes one digit followed by a comma or a closing parenthesis;
	    			// anything else leaves plevel at 0.
	    			iFilesubsetParam = Pattern.compile("\\s*").matcher(iFilesubsetParam).replaceAll("");
	    			Pattern plevelP = Pattern.compile("PLEVEL=\\d(,|\\))");
	    			Matcher plevelM = plevelP.matcher(iFilesubsetParam.toUpperCase());
	    			if (plevelM.find()) {
	    				String plevelS = plevelM.group();
	    				plevelS = plevelS.substring(plevelS.indexOf("=")+1);
	    				if (plevelS.indexOf(")") > -1)
		    				plevelS = plevelS.substring(0,plevelS.indexOf(")"));
	    				else
		    				plevelS = plevelS.substring(0,plevelS.indexOf(","));
	    				try {
	    					plevel = Integer.parseInt(plevelS);
	    				} catch (Exception e) {}
	    			}
	    			Pattern cropAreaP = Pattern.compile("CROPAREA=\\(\\d+,\\d+,\\d+,\\d+\\)");
	    			Matcher cropAreaM = cropAreaP.matcher(iFilesubsetParam.toUpperCase());
	    			if (cropAreaM.find()) {
	    				String cropAreaS = cropAreaM.group();
	    				cropAreaS = cropAreaS.substring(cropAreaS.indexOf("(")+1);
	    				try {
	    					startRow = Integer.parseInt(cropAreaS.substring(0,cropAreaS.indexOf(",")));
	    					cropAreaS = cropAreaS.substring(cropAreaS.indexOf(",")+1);
	    					startCol = Integer.parseInt(cropAreaS.substring(0,cropAreaS.indexOf(",")));
	    				} catch (Exception e) {}
	    			}
	    		}
	    		// The RPB offsets add the crop start to the raster's upper-left coordinate: column
	    		// startCol plus ULT(1), and row startRow plus ULT(0). With startCol 20 and an
	    		// upper-left column of 0, the column offset is 20.
	    		hDestClobOri[0].putString(1,srsOut.getRPBString(startCol+
										jgra.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1), 
										startRow+
										jgra.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0),
										plevel));
	        	// Without an image BLOB, the DGRPC text is the whole export.
	        	if (iDestBlobOri == null) {
				    return return_value;
			    }
        		// Clearing the CLOB array keeps the world-file step below from writing over the
        		// RPB text.
        		hDestClobOri = null;
	        }
			BLOB[] iDestBlob = iDestBlobOri;
			CLOB[] hDestClob = hDestClobOri;
	      	boolean geofxOnly = false;
	      	if (iDestBlob == null && hDestClob == null) {
			 		throw new GeoRasterException("-13463;No destination LOB specified.");
			}
				// A CLOB with no BLOB means a world-file-only export, which a GeoTIFF request
				// cannot be.
				if (iDestBlob == null) {
					if (geotiffFile) 
						throw new GeoRasterException("-13463;No destination LOB specified."); 
					else 
						geofxOnly = true;
			}

        	JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(geoRasterOri, connOri, false, serverside);
            		
        	try {

					if (!geofxOnly) {
					    // The subset is read before any header is written, because
					    // getImageWithSubset stores the crop start on jgra for calcSRS and
					    // writeGeotiff to use.
					    ri = getImageWithSubset(iFilesubsetParam, jgra, connOri, iFileFormat0);
                        if (ri == null) 
                            throw new GeoRasterException("-13463;");
  					}

					if (geotiffFile) {
						
						// Without SRS data, or when getInstance returns null, geotiffFile is
						// cleared and the image is written through exportToBlob instead.
						GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
						if (srsOut == null) {
							geotiffFile = false;
						} else {
                            srsOut.setExpToGtf(true);
							try
							{
				                grgtiffi = GeoRasterGeoTIFFInterface.getInstance(null, connOri, srsOut);
							    if (grgtiffi == null)
								    geotiffFile = false;
							}
							catch (GeoRasterException e)
							{
							    if (e.getMessage().startsWith("-13498;"))
							        throw new GeoRasterException("-13498;The geotiff libraries were not found.");
							    else
							        throw e;
							}

						 }
			        }

                if (!geotiffFile) {
					if ((hFileFormat0 != null && hDestClob != null)) {
						 if (hFileFormat0.toUpperCase().compareTo("WORLDFILE") == 0) {
								GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
	            				if (srsOut == null) {
						            throw new GeoRasterException("-13463;No world file data found for export.");
			                	}

             					// calcSRS receives the crop start pixel, so the world file
             					// describes the exported subset rather than the full raster.
             					double[] WFParam = srsOut.calcSRS(jgra.getExptStartPixY(), jgra.getExptStartPixX());

						    	String WFStr = "";

						    	// Six values, one per line, each formatted by calcFormat; the last
						    	// one has no trailing newline.
						    	WFStr += (calcFormat(WFParam[0], df) + "\n");	    	

						    	WFStr += (calcFormat(WFParam[1], df) + "\n");	    	

						    	WFStr += (calcFormat(WFParam[2], df) + "\n");	    	

						    	WFStr += (calcFormat(WFParam[3], df) + "\n");	    	

						    	WFStr += (calcFormat(WFParam[4], df) + "\n");	    	

						    	WFStr += (calcFormat(WFParam[5], df));

								hDestClob[0].putString(1,WFStr);

							} else {
					        	throw new GeoRasterException("-13463;The specified geoheader destination file format is not supported: "+hFileFormat0);
							}
				        } else {
				        	if (geofxOnly) {
								throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name were not specified.");
							}
				        }
				    }

					if (!geofxOnly) {
						 if (geotiffFile) {
			                try
			                {
				                grgtiffi.writeGeotiff(ri, iDestBlob[0], jgra.getExptStartPixY(), jgra.getExptStartPixX());	
				            }
							catch (GeoRasterException e)
							{
							    if (e.getMessage().startsWith("-13498;"))
							        throw new GeoRasterException("-13498;The geotiff libraries were not found.");
							    else
							        throw e;
							}
					    } else {
							
							if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
								// The cell depth text is turned into Compressor's code for
								// JP2Writer, together with the compression ratio and colour space
								// set from the subset string.
								int celltyp = Compressor.getCellDepthCode(jgra.getCellDepthText());
								new JP2Writer(iDestBlob[0], ri, jgra.getCompressionRatio(), 
										jgra.getJP2ColorSpace(), celltyp,
										ri.getWidth(), ri.getHeight(), ri.getSampleModel().getNumBands(), connOri);
						    } else {
						    	iDestBlob[0] = exportToBlob(ri, (OracleConnection)connOri, iDestBlob[0], iFileFormat0);
						    }

						}
					}

        	}
   	        catch (OutOfMemoryError ex3) 
            {
            	// OutOfMemoryError becomes -13483 and is then turned into the returned string by
            	// the outer catch.
            	throw new GeoRasterException("-13483;");    
            }
          }
          catch (Error ee)
          {
             // Any other Error is printed and rethrown as -13463, which the outer catch also turns
             // into the returned string.
             ee.printStackTrace();
		     throw new GeoRasterException("-13463;"+ee.getMessage());   
          }
        }// try
        catch (Exception ex0)
        {
              serverside = false;    
              return_value = handleExportException(ex0);
        }

		return return_value;    
	}
	/**
	 * Uses scientific notation when Double.toString of |x| is longer than 16 characters and x is
	 * below 10^14, and keeps Double.toString otherwise. 30.0 prints as "30.0", while a value whose
	 * |x| prints as 0.1234567890123456 (18 characters) is formatted with df instead.
	 */
	public static String calcFormat(double x, DecimalFormat df) {
		String result = "";
		if (String.valueOf(Math.abs(x)).length()-1 > 15 && x < Math.pow(10,14)) {
	    	result = df.format(x).toString();
		} else {
	    	result = Double.toString(x);
		}
		return result;
	}

    /**
     * Exports to an image BLOB only, with no header CLOB.
     */
    public static String exportFromDB(String iFileFormat0, BLOB[] iDestBlob, String filesubsetParam, STRUCT georaster_copy) throws Exception
    {
        return exportFromDB(iFileFormat0, iDestBlob, null, null, filesubsetParam, georaster_copy);
    }

    /**
     * Server file export with a header: hFileFormat1 and fileName1 name the world-file or DGRPC
     * format and its file. Returns "NONE" or the error string, and clears serverside only on
     * failure.
     */
    public static String exportFromDB(String iFileFormat0, String hFileFormat0, String fileName0, String hFileFormat1, String hFileName1, String fileName1, String filesubsetParam, STRUCT georaster_copy) throws Exception
    {
		String return_value = "NONE";

        try
        {
            Connection conn=DriverManager.getConnection("jdbc:default:connection:");
            serverside = true;
            exportFromDB(iFileFormat0, fileName0, hFileFormat1, fileName1, filesubsetParam, georaster_copy, conn);
        }
        catch (Exception ex0)
        {
        	serverside = false;           
        	return_value = handleExportException(ex0);

        }
 		return return_value;	
    }

    /**
     * Server file export with no header file; returns "NONE" or the error string.
     */
    public static String exportFromDB(String iFileFormat0, String hFileFormat0, String fileName0, String filesubsetParam, STRUCT georaster_copy) throws Exception
    {
		String return_value = "NONE";

        try
        {
            Connection conn=DriverManager.getConnection("jdbc:default:connection:");
            serverside = true;
            exportFromDB(iFileFormat0, fileName0, null, null, filesubsetParam, georaster_copy, conn);
        }
        catch (Exception ex0)
        {
        	serverside = false;           
        	return_value = handleExportException(ex0);
        }

 		return return_value;	
     }

    /**
     * Runs the file export under doPrivileged so that file writes use this code's permissions; the
     * wrapped exception is rethrown as it is.
     */
    public static void exportFromDB(String iFileFormat0, String fileName0, String hFileFormat1, String fileName1, String filesubsetParam, STRUCT georaster_copy, Connection conn) throws SQLException, IOException, GeoRasterException, Exception
    {
      final String iFileFormat0L = iFileFormat0;
      final String fileName0L = fileName0;
      final String hFileFormat1L = hFileFormat1;
      final String fileName1L = fileName1;
      final String filesubsetParamL = filesubsetParam;
      final STRUCT georaster_copyL = georaster_copy;
      final Connection connL = conn;

      try
      {
      		AccessController.doPrivileged(
      		new PrivilegedExceptionAction()
      		{
      			public Object run() throws Exception
      			{
      				exportFromDBPrivilege(iFileFormat0L, fileName0L, hFileFormat1L, fileName1L, filesubsetParamL, georaster_copyL, connL);
      				return "TRUE";
      			}
      		}
      		);

      }
      catch (java.security.PrivilegedActionException e)
      {
    	  throw e.getException();
      }

    }

    /**
     * File export. DGRPC writes an .rpb file and may end the export there. Otherwise a world file
     * named after fileName1 is written, and then the image goes out as GeoTIFF, as an undecoded
     * copy when a single-block JP2-F or JPEG-F raster matches the output format, through
     * JP2Writer, or through exportToFile. On the client, errors are printed; on the server they
     * are thrown.
     */
    public static void exportFromDBPrivilege(String iFileFormat0, String fileName0, String hFileFormat1, String fileName1, String filesubsetParam, STRUCT georaster_copy, Connection conn) throws SQLException, IOException, GeoRasterException, Exception
    {
		
        RenderedImage ri = null;
        int pLevel = 0;
		int startRow = 0;
		int startCol = 0;
      	boolean geofxOnly = false;
      	GeoRasterGeoTIFFInterface grgtiffi = null;
      	boolean geotiffFile = false;
		// Same PLEVEL and CROPAREA scan as the LOB export; startRow and startCol also feed calcSRS
		// for the world file below.
		if (filesubsetParam != null && filesubsetParam.length() > 0) {
			filesubsetParam = Pattern.compile("\\s*").matcher(filesubsetParam).replaceAll("");
			Pattern plevelP = Pattern.compile("PLEVEL=\\d(,|\\))");
			Matcher plevelM = plevelP.matcher(filesubsetParam.toUpperCase());
			if (plevelM.find()) {
				String plevelS = plevelM.group();
				plevelS = plevelS.substring(plevelS.indexOf("=")+1);
				if (plevelS.indexOf(")") > -1)
    				plevelS = plevelS.substring(0,plevelS.indexOf(")"));
				else
    				plevelS = plevelS.substring(0,plevelS.indexOf(","));
				try {
					pLevel = Integer.parseInt(plevelS);
				} catch (Exception e) {}
			}
			Pattern cropAreaP = Pattern.compile("CROPAREA=\\(\\d+,\\d+,\\d+,\\d+\\)");
			Matcher cropAreaM = cropAreaP.matcher(filesubsetParam.toUpperCase());
			if (cropAreaM.find()) {
				String cropAreaS = cropAreaM.group();
				cropAreaS = cropAreaS.substring(cropAreaS.indexOf("(")+1);
				try {
					startRow = Integer.parseInt(cropAreaS.substring(0,cropAreaS.indexOf(",")));
					cropAreaS = cropAreaS.substring(cropAreaS.indexOf(",")+1);
					startCol = Integer.parseInt(cropAreaS.substring(0,cropAreaS.indexOf(",")));
				} catch (Exception e) {}
			}
		}

		if (hFileFormat1 != null && hFileFormat1.toUpperCase().compareTo("DGRPC") == 0) {
			JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster_copy, conn, false, serverside);

	    	if (fileName1 == null || jgra == null)
	    		throw new GeoRasterException("-13463;DGRPC geoheader format specified, but source GeoRaster data or destination DGRPC file name was null.");
	    	if (jgra.getMetadataObject() == null) 
				throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
	    	final String ext = "rpb";

			// .rpb is appended unless it is already there, compared case-insensitively, so out
			// becomes out.rpb.
			if (!fileName1.toLowerCase().endsWith("."+ext))
				fileName1 = fileName1 + "." + ext;
			File handleF = new File(fileName1);
            BufferedWriter out = new BufferedWriter(new FileWriter(handleF));

            try {
	    		GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
            	if (srsOut == null)
	    			throw new GeoRasterException("-13463;No DGRPC file data found for export.");
            	out.write(srsOut.getRPBString(startCol+jgra.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1).longValue(), 
											  startRow+jgra.m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0).longValue(),
											  pLevel));
            
            	out.flush();
            } finally {
    	    	// The writer is closed in finally, even when no SRS data is found.
    	    	out.close();
            }

	        // With no image file name, the RPB file is the whole export.
	        if (fileName0 == null || fileName0.trim().equals("")) {
			    return;
	    	}
        	// Clearing the header names makes the world-file step below skip.
        	hFileFormat1 = null;
        	fileName1 = null;
	    }

			boolean isJPEG = false;
			boolean isJP2 = false; 
	     
        try {
            if (iFileFormat0 != null) {
		        if (iFileFormat0.toUpperCase().compareTo("GEOTIFF") == 0) {
		        	geotiffFile = true;
		        } else if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
		        	// JP2 output is refused on the server; on the client it is marked for
		        	// JP2Writer.
		        	if (serverside)
		                throw new GeoRasterException("-13463;JP2 format not supported");
		        	else
		        		isJP2 = true;

		        } else if (iFileFormat0.toUpperCase().compareTo("JPEG") == 0) {
		        	isJPEG = true;

                }
            }
	       
            // A missing image file name is accepted only for a world-file-only export, and never
            // for GeoTIFF.
            if (fileName0 == null || fileName0.trim().compareTo("") == 0)  {
	            if (fileName1 == null || fileName1.trim().compareTo("") == 0 || geotiffFile) {
				    throw new GeoRasterException("-13463;No destination file specified.");
	            } else {
	                geofxOnly = true;
	            }
	        }
		    
	    	// English locale and scientific pattern, as in the LOB export, so that world-file
	    	// numbers use '.' whatever the locale.
	    	DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
	        df.applyPattern("0.#################E0");
	        df.setMaximumFractionDigits(15);
	        
	        
        	JGeoRasterAdapter jgra = new GeoRasterAdapter().getGeoRasterAdapter().load(georaster_copy, conn, false, serverside);
			if (jgra.getMetadataObject() == null) 
					throw new GeoRasterException("-13463;No georaster object was found at rasterid = "+jgra.getRasterIdNumber().stringValue() + ", RDT = " + jgra.getRasterDataTable()+ ".");
        	
			if (geotiffFile) {
				
				GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
				if (srsOut == null) {
					geotiffFile = false;
				} else {
		            srsOut.setExpToGtf(true);

                    try
                    {
				        // A null interface clears geotiffFile, so the image goes out through
				        // exportToFile instead.
				        grgtiffi = GeoRasterGeoTIFFInterface.getInstance(null, conn, srsOut);
				        if (grgtiffi == null)
					        geotiffFile = false;
					}
					catch (GeoRasterException e)
					{
					    if (e.getMessage().startsWith("-13498;"))
					        throw new GeoRasterException("-13498;The geotiff libraries were not found.");
					    else
					        throw e;
					}

				 }
	        }
            
            
            if (!geotiffFile) {
				
				// World files are the only header format accepted in this step; any other name
				// raises -13463.
				if ((hFileFormat1 != null && fileName1 != null)) {
					 if (hFileFormat1.toUpperCase().compareTo("WORLDFILE") == 0) {
			    	
						 if (fileName1.trim().compareTo("") == 0) {	
						 	if (geofxOnly) 
							 	throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name was not specified.");
					 	} 
			    	
					 	if (iFileFormat0 != null) {
					    	if (iFileFormat0.trim().compareTo("") != 0) {
   	                                                    
								// world file suffix: first and last letter of the format plus "w"
		    					String tmp0 = iFileFormat0.toLowerCase();
					    		// The suffix is the first and last letters of the format plus w:
					    		// TIFF gives tfw, JPEG gives jgw and PNG gives pgw.
					    		String ext = tmp0.substring(0,1) + tmp0.substring(tmp0.length()-1,tmp0.length()) + "w";
                            
					            GeoRasterSRSAdapter srsOut = new GeoRasterSRSAdapter().getSRS(jgra.m_jgeor);
        	    				if (srsOut == null) {
					            	throw new GeoRasterException("-13463;No world file data found for export.");
			                	}

                                // calcSRS takes the crop start parsed above, so
                                // cropArea=(10,20,...) passes row 10 and column 20.
                                double[] WFParam = srsOut.calcSRS(startRow, startCol);
						    	
						    	// The file name is fileName1 plus the suffix, so "out" with TIFF
						    	// becomes out.tfw.
						    	File handleF = new File(fileName1+"."+ext);
 						    	BufferedWriter out = new BufferedWriter(new FileWriter(handleF));

						    	out.write(calcFormat(WFParam[0], df));
						    	out.newLine();	    	
							 												 	
						    	out.write(calcFormat(WFParam[1], df));	    	
						    	out.newLine();	    	
							 												 	
						    	out.write(calcFormat(WFParam[2], df));	    	
						    	out.newLine();	    	
							 												 	
						    	out.write(calcFormat(WFParam[3], df));	    	
						    	out.newLine();	    	
							 												 	
						    	out.write(calcFormat(WFParam[4], df));	    	
						    	out.newLine();	    	
							 												 	
						    	out.write(calcFormat(WFParam[5], df));	    	

						    	out.flush();
						    	out.close();

					    	} else if (geofxOnly) {
							 	throw new GeoRasterException("-13463;");
					    	}

					 	} else {
					    	if (geofxOnly) 
							 	throw new GeoRasterException("-13463;No destination file specified.");
					 	}
				 		
				    } else {
				    	throw new GeoRasterException("-13463;The specified geoheader destination file format is not supported: "+hFileFormat1);
				    }
				} else {
			    	if (geofxOnly) {
						throw new GeoRasterException("-13463;Error exporting world file. World file format or world file name were not specified.");
					}
			    }
			}
            
            if (!geofxOnly) {

				// An undecoded export is tried when JP2 output meets a JP2-F raster stored as a
				// single block. If exportNodecomp declines because of unsupported subset keys, the
				// image is decoded instead.
				if ((isJP2 && jgra.m_jgeor.getMetadataObject().getRasterInfo().getCompressionType().compareTo("JP2-F")==0 && 
						canExpNodecomp(jgra))) {					
					if (exportNodecomp(filesubsetParam, fileName0, jgra, conn)) 
						return;
					
				    ri = getImageWithSubset(filesubsetParam, jgra, conn, iFileFormat0);
                    if (ri == null) 
                        return;
                    
				} else if ((isJPEG && jgra.m_jgeor.getMetadataObject().getRasterInfo().getCompressionType().compareTo("JPEG-F")==0 && 
						canExpNodecomp(jgra))) {					

					try {
						if (exportNodecomp(filesubsetParam, fileName0, jgra, conn)) 
							return;

					    ri = getImageWithSubset(filesubsetParam, jgra, conn, iFileFormat0);				
                        if (ri == null) 
                            return;

						// JPEG output accepts only one or three colour components.
						int nb = ri.getColorModel().getNumComponents();	
					    if (!(nb == 1 || nb == 3))
					        throw new GeoRasterException("-13466; Number of bands not supported for JPEG compression: " + nb);
					} catch (Exception e) {
						throw e;
					}

				} else {
				    ri = getImageWithSubset(filesubsetParam, jgra, conn, iFileFormat0);
                    if (ri == null) 
                        return;
                    
                }
			}

	      if (geotiffFile) {
            try
            {
                // Written to fileName0, offset by the crop start that getImageWithSubset stored on
                // jgra.
                grgtiffi.writeGeotiff(ri, fileName0, jgra.getExptStartPixY(), jgra.getExptStartPixX());
            }
            catch (GeoRasterException e)
            {
                if (e.getMessage().startsWith("-13498;"))
                    throw new GeoRasterException("-13498;The geotiff libraries were not found.");
                else
                    throw e;
            }

			
        } else if (!geofxOnly) {

			if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
				
				// JP2 output needs the cell depth code and the ratio and colour space that
				// getImageWithSubset may have set from the subset string.
				int celltyp = Compressor.getCellDepthCode(jgra.getCellDepthText());
				new JP2Writer(fileName0, ri, jgra.getCompressionRatio(), 
						jgra.getJP2ColorSpace(), celltyp,
						ri.getWidth(), ri.getHeight(), ri.getSampleModel().getNumBands(), conn);
		    } else {
		    	
		    	exportToFile(iFileFormat0, ri, fileName0);
            }

        }
                
        }
        
        catch (OutOfMemoryError  ex1) {
            if (!serverside) {
                System.out.println("Insufficient memory for the specified GeoRaster data.");
                return;
            }
            else
                throw new GeoRasterException("-13483;");
        } 
		catch (Exception ex0) {
			          
					  if (!serverside)
		              {
		                if (ex0.getClass().getName().trim().endsWith("GeoRasterException"))
		                {
		                    String geor_str = ex0.getMessage();
		                    geor_str = geor_str.substring(0,geor_str.length()-1);
		                    System.out.println("Error occurred. Please refer to oracle error code ORA" + geor_str);
		                    return;
		                }
		                else
		                {
		                    System.out.println(ex0.getClass().getName() + ": " + ex0.getMessage());
		                    return;
		                }
		              }
		
		              else 
		                throw ex0;
		          
		}


        catch (Error e)
        {
			if (!serverside)
			{
			System.out.println(e.getClass().getName() + ": " + e.getMessage());
			return;
				}
			else
			throw new GeoRasterException("-13463;" + e.getMessage());
		}
		finally {
			
			grgtiffi = null;
			ri = null;	
		}
			
    }


  /**
   * File export with no header file; it delegates with null header arguments.
   */
  public static void exportFromDB(String iFileFormat0, String fileName0, String filesubsetParam, STRUCT georaster_copy,
                     Connection conn) throws SQLException, IOException, GeoRasterException, Exception
  {
        exportFromDB(iFileFormat0, fileName0, null, null, filesubsetParam, georaster_copy, conn);
  }

  //export to Java2D
	public static Graphics exportToJava2D(Image image)
	{
	    // Returns the Graphics of the given Image.
	    return image.getGraphics();
	}

	/**
	 * Encodes the image in imgType into the BLOB through BLOBWriter and returns the BLOB that
	 * BLOBWriter gives back.
	 */
	public static BLOB exportToBlob(RenderedImage image, OracleConnection conn, BLOB blob, String imgType) throws IOException, SQLException, GeoRasterException
	{
		return BLOBWriter.encodeImage(image, conn, blob, imgType);	    	    
	}
	
    /**
     * Picks a writer by the uppercased format name: TIFF and GEOTIFF use TIFFWriter, and JPEG, BMP
     * and PNG use their own writers. GIF, WBMP and any unknown name raise -13463. JP2 is rejected
     * here only on the server, because callers write JP2 through JP2Writer.
     */
    public static void exportToFile(String format, RenderedImage image, String filename) throws IOException, GeoRasterException
    {
			String format_c = format.toUpperCase();

			if (format_c.compareTo("TIFF") == 0 || format_c.compareTo("GEOTIFF") == 0) {
				new TIFFWriter(image, filename);
     		} else if (format_c.compareTo("JPEG") == 0) {
				new JPEGWriter(filename, image, 1);
			} else if (format_c.compareTo("JP2") == 0) {
				
				if (serverside) {
					throw new GeoRasterException("-13463;JP2 format not supported");
				}

			} else if (format_c.compareTo("GIF") == 0) {
				throw new GeoRasterException("-13463;GIF format not supported");
			} else if (format_c.compareTo("BMP") == 0) {
				new BMPWriter(image, filename);
			} else if (format_c.compareTo("WBMP") == 0) {
				throw new GeoRasterException("-13463;WBMP format not supported");
			} else if (format_c.compareTo("PNG") == 0) {
				new PNGWriter(image, filename);
			} else { 
				throw new GeoRasterException("-13463;" + format_c + " format not supported");
			}    
	     
    }

	
	/**
	 * Renders one raw block of cells into an image format BLOB under doPrivileged; returns "NONE",
	 * or the message of a wrapped checked exception.
	 */
	public static String exportFromDB_0(BLOB blob, 
			int height, int width, int numberOfBands, 
			String cellDepth, String interleaving, 
			BLOB[] destBlob, 
			String outFormat,
	        ARRAY nodataValues, 
	        String procMethod,
	        ARRAY stats,
	        ARRAY histograms) {

      final BLOB lSrcBlob = blob;
      final int lHeight = height;
      final int lWidth = width;
      final int lBands = numberOfBands;
      final String lCellDepth = cellDepth;
      final String lInterleaving = interleaving;
      final BLOB[] lDestBlob = destBlob;
      final String lDestFormat = outFormat;
      final ARRAY lNodataMapping = nodataValues;
      final String lProcessingMethod  = procMethod;
      final ARRAY lStatistics = stats;
      final ARRAY lHistogram = histograms;

      try
      {
            return (String) (AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                public Object run() throws SQLException, IOException, Exception
                {
                  // runs with code source and all its protection domains
                  return exportFromDBPrivilege_0(lSrcBlob, lHeight, lWidth, lBands,
          			  lCellDepth, lInterleaving, lDestBlob, lDestFormat,
          			  lNodataMapping, lProcessingMethod, lStatistics, lHistogram );
                }
            }
            ));
      }
      catch (java.security.PrivilegedActionException e)
      {
          return e.getException().getMessage();
      }
    }



	/**
	 * Builds a RasterImage over the raw cell BLOB, applies any nodata mappings and an optional
	 * enhancement that needs statistics and histograms, then writes the rendered result with
	 * ImageIO into destBlob[0] in outFormat.
	 */
	private static String exportFromDBPrivilege_0(BLOB blob, 
			int height, int width, int numberOfBands, 
			String cellDepth, String interleaving, 
			BLOB[] destBlob, 
			String outFormat,
	        ARRAY nodataValues, 
	        String procMethod,
	        ARRAY stats,
	        ARRAY histograms) throws GeoRasterException, SQLException, IOException 
	{

	RasterImage ri;
	    // A null or empty source yields a fully transparent image of width by height, because a
	    // new TYPE_INT_ARGB image starts at all zero.
	    if (blob == null || blob.length() == 0) {
	      try {
	        BufferedImage emptyImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	        // Truncating first keeps bytes of an earlier, longer image from trailing the new one.
	        destBlob[0].truncate(0);
	        ImageIO.write(emptyImage, outFormat, destBlob[0].setBinaryStream(1));
	      } catch (Exception ey) { 
	        String errMsg = ey.getMessage();
            // Messages without a code;message form get -13463 put in front; messages that already
            // carry a code are rethrown.
            if (errMsg.indexOf(';') < 0) 
                throw new GeoRasterException("-13463;"+errMsg);
            else
                throw ey;
	      }
	      return "NONE";
	    }  
	    
		String intfer = interleaving;
		// A single band has no interleaving to choose, so BIP is used whatever was passed in.
		if (numberOfBands == 1)
			intfer = "BIP";
	    ri = new RasterImage(blob, height, width, numberOfBands, cellDepth, intfer);

	    // Two or four bands are marked as having alpha.
	    if (numberOfBands == 2 || numberOfBands == 4)
	    	ri.setHasAlpha(true);
 	    
	    if (nodataValues != null) {
		  	// Each nodata row needs four numbers. When the first two differ they give a range,
		  	// otherwise a single value; the third is the mapped value, and a fourth value above
		  	// zero sets the flag. {0,10,255,1} builds a range mapping 0 to 10 with 255 and the
		  	// flag true; {5,5,0,0} builds a single-value mapping for 5 with 0 and the flag false.
		  	double[][] nodData = GeorUtil.getArraysetToDouble(nodataValues);
		  	if (nodData != null) {
			  	Vector nodataVec = new Vector();
			  	for (int ii = 0; ii < nodData.length; ii++) {
			  		if (nodData[ii] == null || nodData[ii].length != 4)
				        throw new GeoRasterException("-13463;Invalid nodata mapping array length.");

				    if (Math.abs(nodData[ii][0] - nodData[ii][1]) > 0) {
						nodataVec.add(new GeoRasterImage.NodataMapping(nodData[ii][0], nodData[ii][1],
								                         new Double(nodData[ii][2]), nodData[ii][3]>0));
				    } else {
						nodataVec.add(new GeoRasterImage.NodataMapping(nodData[ii][0], new Double(nodData[ii][2]),
								                         nodData[ii][3]>0));
				    }
				}
				ri.setNodataMappings(nodataVec);
				
	  		}
	    }

        // 0 means no enhancement; the method names are matched case-insensitively to codes 5, 4,
        // 3, 1 and 6, and any other name raises -13463.
        int gprocType = 0;
	

		if (procMethod != null) {

		   	if (procMethod.equalsIgnoreCase("equalize")) {
	    		gprocType = 5;

	    	} else if (procMethod.equalsIgnoreCase("normalize")) {
	    		gprocType = 4;

	    	} else if (procMethod.equalsIgnoreCase("piecewisestretch")) {
	    		gprocType = 3;

	    	} else if (procMethod.equalsIgnoreCase("stretch")) {
	    		gprocType = 1;

	    	} else if (procMethod.equalsIgnoreCase("terrainRGB")) {
	    		gprocType = 6;

	    	} else { 
		        throw new GeoRasterException("-13463;Invalid processing method " + procMethod);

	       	}

    	    ri.setImageProcessing(gprocType);

		}
		
		// terrainRGB needs no statistics
		if (gprocType != 0 && gprocType != 6) {
		
		    //minVal;maxVal;meanVal;stddevVal
		    if (stats == null) {
		        // Every enhancement except terrainRGB needs a statistics array.
		        throw new GeoRasterException("-13463;Cannot process image without providing statistics.");
		    }
		    
		    GeorHistogram[] inpHistograms = null; 
		    if (histograms != null) {
		      inpHistograms = GeorUtil.getArrayToHist(histograms);
		    }
		    
		    // Missing histograms become three nulls, so indexing by band below stays in range; a
		    // supplied set must have 1 or 3 entries, none of them null.
		    if (inpHistograms == null) {
		        inpHistograms = new GeorHistogram[]{null,null,null};
		    } else if (inpHistograms.length == 1 || inpHistograms.length == 3) {
		    	for (int ii = 0; ii < inpHistograms.length; ii++) {
		    		if (inpHistograms[ii] == null)
		    	        throw new GeoRasterException("-13463;Invalid of null histogram for band "+ii);
		    	}
		    } else {
		        throw new GeoRasterException("-13463;Invalid number of bands of histogram specified.");
		    }
		    
		    // Each statistics row must hold exactly four values, or -13463 names the band.
		    double[][] inpStats = GeorUtil.getArraysetToDouble(stats);
		    if (inpStats == null) {
		    	throw new GeoRasterException("-13463;Empty array of statistics provided. ");
			} else {
		    	for (int ii = 0; ii < inpStats.length; ii++) {
			  		if (inpStats[ii] == null) {
		    	        throw new GeoRasterException("-13463;Invalid or null statistics value for band "+ii);
				    } else {
			  		    if (inpStats[ii].length != 4) {
		    	            throw new GeoRasterException("-13463;Invalid number of statistics value for band "+ii);
				        }
				    }
				}
		    }
		    
		    // One row sets only the red band; three rows set red, green and blue in order; any
		    // other count fails.
		    if (inpStats.length == 1) {
		    	ri.setBandStatistics("red", inpStats[0][0], inpStats[0][1], inpStats[0][2], inpStats[0][3], inpHistograms[0]);
		    } else if (inpStats.length == 3) {
		    	for (int ii = 0; ii < 3; ii++)
			  		ri.setBandStatistics(ii == 0 ? "red" : (ii == 1 ? "green" : "blue"), inpStats[ii][0], inpStats[ii][1], inpStats[ii][2], inpStats[ii][3], inpHistograms[ii]);
		    } else {
		        throw new GeoRasterException("-13463;Invalid number of bands of statistics specified.");
		    }

		    
		}
		
		try {
		    // getRenderedImage(false) produces the processed image that ImageIO then encodes.
		    RenderedImage ri1 = ri.getRenderedImage(false);	    		
	        destBlob[0].truncate(0);
		    ImageIO.write(ri1, outFormat, destBlob[0].setBinaryStream(1));
		} catch (GeoRasterException gre) {
		    String errMsg = gre.getMessage();
		    if (errMsg.indexOf(';') < 0) 
		        throw new GeoRasterException("-13463;"+errMsg);
		    else
		        throw gre;
		}
		return "NONE";
	}

	/**
	 * Colormap variant of the raw-block export, run under doPrivileged; returns "NONE" or the
	 * message of a wrapped checked exception.
	 */
	public static String exportFromDB_1(BLOB blob, 
			int height, int width, 
			String cellDepth, 
			BLOB[] destBlob, 
			String outFormat,
	        STRUCT colormap) {

      final BLOB lSrcBlob = blob;
      final int lHeight = height;
      final int lWidth = width;
      final String lCellDepth = cellDepth;
      final BLOB[] lDestBlob = destBlob;
      final String lDestFormat = outFormat;
      final STRUCT lColormap = colormap;

      try
      {
            return (String) (AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                public Object run() throws SQLException, IOException, Exception
                {
                  // runs with code source and all its protection domains
                  return exportFromDBPrivilege_1(lSrcBlob, lHeight, lWidth, 
			  								 lCellDepth, lDestBlob, lDestFormat, 
			  								 lColormap);
                }
            }
            ));
      }
      catch (java.security.PrivilegedActionException e)
      {
          return e.getException().getMessage();
      }
    }

	/**
	 * Renders a single-band raw block through a colormap. The STRUCT must have five attributes: a
	 * value array, red, green and blue arrays, and a fifth array of Double. If any of them
	 * converts to null, -13463 is raised.
	 */
	private static String exportFromDBPrivilege_1(BLOB blob, 
			int height, int width, 
			String cellDepth, 
			BLOB[] destBlob, 
			String outFormat,
	        STRUCT colormap) throws GeoRasterException, SQLException, IOException 
	{	 
		RasterImage ri = new RasterImage(blob, height, width, 1, cellDepth, "BIP");
	
	    if (colormap == null) {
	        throw new GeoRasterException("-13463;Colormap not specified.");
	    }
	    
	    Object[] colorAttr = colormap.getAttributes();
	    if (colorAttr.length != 5) {
	        throw new GeoRasterException("-13463;Invalid colormap specified.");
	    }

      	double[] clmValue = GeorUtil.getArrayToDouble((Array)colorAttr[0]);
      	int[] redCl = GeorUtil.getArrayToInt((Array)colorAttr[1]);
      	int[] greenCl = GeorUtil.getArrayToInt((Array)colorAttr[2]);
      	int[] blueCl = GeorUtil.getArrayToInt((Array)colorAttr[3]);
      	Double[] clmVal = GeorUtil.getArrayToDoubleD((Array)colorAttr[4]);

	    if (clmValue == null || redCl == null || greenCl == null || blueCl == null || clmVal == null) {
	        throw new GeoRasterException("-13463;Invalid colormap specified.");
	    }
	    
		GeorColormap georColorMap = new GeorColormap();
		
		// The converted arrays are handed to GeorColormap as they are, and RasterImage applies the
		// colormap when rendering.
		georColorMap.setColormapEntries(clmValue, redCl, greenCl, blueCl, clmVal);
	    ri.setColormap(georColorMap);
		
	    try {
		    RenderedImage ri1 = ri.getRenderedImage(false);	    		
	        destBlob[0].truncate(0);
		    ImageIO.write(ri1, outFormat, destBlob[0].setBinaryStream(1));
		} catch (GeoRasterException gre) {
		    String errMsg = gre.getMessage();
		    if (errMsg.indexOf(';') < 0) 
		        throw new GeoRasterException("-13463;"+errMsg);
		    else
		        throw gre;
		}

		return "NONE";
	}


	/**
	 * Grayscale variant of the raw-block export, run under doPrivileged; returns "NONE" or the
	 * message of a wrapped checked exception.
	 */
	public static String exportFromDB_2(BLOB blob, 
			int height, int width, 
			String cellDepth, 
			BLOB[] destBlob, 
			String outFormat,
	        STRUCT grayscale) {

      final BLOB lSrcBlob = blob;
      final int lHeight = height;
      final int lWidth = width;
      final String lCellDepth = cellDepth;
      final BLOB[] lDestBlob = destBlob;
      final String lDestFormat = outFormat;
      final STRUCT lGrayscale = grayscale;

      try
      {
            return (String) (AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                public Object run() throws SQLException, IOException, Exception
                {
                  // runs with code source and all its protection domains
                  return exportFromDBPrivilege_2(lSrcBlob, lHeight, lWidth, 
			  								 lCellDepth, lDestBlob, lDestFormat, 
			  								 lGrayscale);
                }
            }
            ));
      }
      catch (java.security.PrivilegedActionException e)
      {
          return e.getException().getMessage();
      }
    }

	/**
	 * Renders a single-band raw block through a grayscale table: the STRUCT must have two
	 * attributes, a double array and an int array, and a null conversion of either raises -13463.
	 */
	private static String exportFromDBPrivilege_2(BLOB blob, 
			int height, int width, 
			String cellDepth, 
			BLOB[] destBlob, 
			String outFormat,
	        STRUCT grayscale) throws GeoRasterException, SQLException, IOException 
	{	 
		RasterImage ri = new RasterImage(blob, height, width, 1, cellDepth, "BIP");

	    if (grayscale == null) {
	        throw new GeoRasterException("-13463;Grayscale not specified.");
	    }
	    
	    Object[] grayAttr = grayscale.getAttributes();
	    if (grayAttr.length != 2) {
	        throw new GeoRasterException("-13463;Invalid grayscale specified.");
	    }

      	double[] bandContent = GeorUtil.getArrayToDouble((Array)grayAttr[0]);
      	int[] bandValues = GeorUtil.getArrayToInt((Array)grayAttr[1]);

	    if (bandContent == null || bandValues == null) {
	        throw new GeoRasterException("-13463;Invalid grayscale specified.");
	    }
	    
		GeorGrayscale georGrayscale = new GeorGrayscale();
		
		georGrayscale.setGrayscale(bandContent, bandValues);
	    ri.setGrayscale(georGrayscale);
		
	    try {
		    RenderedImage ri1 = ri.getRenderedImage(false);	    		
	        destBlob[0].truncate(0);
		    ImageIO.write(ri1, outFormat, destBlob[0].setBinaryStream(1));
		} catch (GeoRasterException gre) {
		    String errMsg = gre.getMessage();
		    if (errMsg.indexOf(';') < 0) 
		        throw new GeoRasterException("-13463;"+errMsg);
		    else
		        throw gre;
		}

		return "NONE";
	}


	/**
	 * Reads the part of the GeoRaster to export. With no subset string, the whole level-0 raster
	 * is read with the default layers. Otherwise the string is parsed the way storage parameters
	 * are, using exportKeywords, for pLevel, cropArea and layerNumbers, plus ratio and colorspace
	 * for JP2 output. A layer selection reads all bands and then reorders them with a bandcombine.
	 */
	public static RenderedImage getImageWithSubset(String filesubsetParam, JGeoRasterAdapter jgra, Connection conn, String iFileFormat0) throws Exception 
	{
		RenderedImage ri = null;

		// The band count is 1 when the band dimension is absent.
		int numBands = 1;

		// dimension 0 = row, 1 = column, 2 = band
		if (jgra.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2) !=null)
            numBands = jgra.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2).intValue();
			
		// Default layers are 0-based: all bands, such as "0-3" for four bands, or for three bands
		// the default red, green and blue turned from 1-based, so 3,2,1 become "2,1,0".
		String layerNumbers = "0";
		if (numBands > 1) {
			layerNumbers += "-"+(numBands-1);
		}
		ObjectInfo objInfo = jgra.m_jgeor.getMetadataObject().getObjectInfo();
		if (numBands == 3 && objInfo.getDefaultRed() != null &&
							objInfo.getDefaultGreen() != null &&
							objInfo.getDefaultBlue() != null) {
			layerNumbers = (objInfo.getDefaultRed().intValue()-1)+","+
						   (objInfo.getDefaultGreen().intValue()-1)+","+
						   (objInfo.getDefaultBlue().intValue()-1);
		}

		if (filesubsetParam == null || filesubsetParam.equals("")) {
            int num_rows = jgra.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0).intValue();
			int num_cols = jgra.m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1).intValue();
		    GeoRasterImage grimage = new GeoRasterImage(jgra.m_jgeor);
		    grimage.setKeepValues(true);
		    ri = grimage.getRasterImage(0,
									  0,
									  0,
									  num_rows,
									  num_cols,
									  layerNumbers,
								      new long[4]);
			return ri;	    
		}
		int pLevel = 0;
		int startPixx = 0;
		int startPixy = 0;
		int dimx = 0;
		int dimy = 0;
		boolean layers = false;

		String filesubsetParam0 = filesubsetParam.trim();

        // Holds the 0-based band numbers picked by layerNumbers, in the order they were given.
        int[] bndNums = new int[jgra.getNumBands()];
		
		int inParanthesis = 1;
		// Same separator rewriting as parseStorageParam: commas and spaces outside parentheses
		// become semicolons, one character for one.
		for (int jjj = 0; jjj < filesubsetParam0.length(); jjj++) {
			char origS = filesubsetParam0.charAt(jjj);
			if (origS == '(')
				inParanthesis = 0;
			if (origS == ')')
				inParanthesis = 1;
			if (inParanthesis != 0)
        		if ( (origS == ',') || (origS == ' ') ) {
		        	String prefix = filesubsetParam0.substring(0,jjj);
					prefix += ";";
					String suffix = filesubsetParam0.substring(jjj+1);
					filesubsetParam0 = prefix+suffix;
				}				
		
		}
        
		String filesubsetParam1 = filesubsetParam0.replace(';', '\n');

		filesubsetParam1 = filesubsetParam1.toLowerCase();

		InputStream input = null;
		try { 
			input = new ByteArrayInputStream(filesubsetParam1.getBytes());

			Properties props = new Properties();
			props.load(input);
	          
			boolean inputOK = true;
			
			for ( Iterator iter = props.keySet().iterator() ; iter.hasNext() ; )
			   {
				   String key = (String)iter.next();
				   key = key.trim();
	
				   boolean keyword_defined = false;
	
				   for (int ii=0; ii< exportKeywords.length; ii++) {
	
					   // Both sides are lowercased, so exportKeywords entries such as cropArea
					   // match the lowercased keys; any unknown key raises -13407.
					   if (key.toLowerCase().compareTo(exportKeywords[ii][0].toLowerCase()) == 0) {
	
						   keyword_defined = true;
						   break;
					   }
				   }
	
				   if (!keyword_defined) {
					   inputOK = false;
					   break;
				   }
			   }
			if (!inputOK)
				throw new GeoRasterException("-13407;");
			
			// plevel defaults to 0; a non-numeric value throws NumberFormatException, and a
			// negative one raises -13414.
			String plevel = props.getProperty("plevel", String.valueOf(pLevel)).trim();
			pLevel = Integer.parseInt(plevel); 				
			if (pLevel < 0) 
				throw new GeoRasterException("-13414;");
			
			// JP2 compression ratio
			String cmpr = props.getProperty("ratio");
			// ratio is applied only for JP2 output and must not be negative; on the client a bad
			// value prints a message and returns null.
			if (cmpr != null) {
			    if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
			        try {
			            float ratio = Float.parseFloat(cmpr.trim());
									if (ratio < 0) {
										if (!serverside) 
										{
											System.out.println("The compression ratio value specified is less than 0.");
											return null;
										}
										else
										throw new GeoRasterException("-13485; The compression ratio value specified is less than 0.");
									}
			            jgra.setCompressionRatio(ratio);
			        } catch (java.lang.NumberFormatException formatExc) {
								if (!serverside) 
								{
									System.out.println("The compression ratio value specified is not recognized to be a number.");
									return null;
								}
								else
									throw new GeoRasterException("-13485; The compression ratio value specified is not recognized to be a number.");

			        }
				}
			}

			// JP2 colorspace
			String colr = props.getProperty("colorspace");
			if (colr != null) {
			    if (iFileFormat0.toUpperCase().compareTo("JP2") == 0) {
			        colr = colr.trim();
			        boolean cspaceOK = false;

			        // Begin with 1, index 0 holds the keyword itself
			        for (int ii=1; ii< exportKeywords[4].length; ii++) {

			            if (colr.toUpperCase().compareTo(exportKeywords[4][ii]) == 0) {
			                cspaceOK = true;
			                break;
			            }
			        }

			        if (cspaceOK) {
			            jgra.setJP2ColorSpace(colr.toUpperCase());
			        } else { 
			            //Invalid colorspace storage parameter
			            throw new GeoRasterException("-13407;: Invalid value for colorspace storage parameter: " + colr);
			        }
			    }
			}

			
			// The tokens are read in order as start row, start column, row count and column count:
			// (10,20,100,200) gives startPixy 10, startPixx 20, dimy 100 and dimx 200. Without
			// cropArea, the full geometric width and height are used from 0,0.
			String cropAreaS = props.getProperty("croparea", null);			
			if (cropAreaS != null) {

				cropAreaS = cropAreaS.trim();

				
				StringTokenizer cropAreaList = new StringTokenizer(cropAreaS, "(,)");
				String firstToken = (cropAreaList.nextToken()).trim();
				try {
					startPixy = Integer.parseInt(firstToken);
					startPixx = Integer.parseInt((cropAreaList.nextToken()).trim());
					dimy = Integer.parseInt((cropAreaList.nextToken()).trim());
					dimx = Integer.parseInt((cropAreaList.nextToken()).trim());
				} catch (java.lang.NumberFormatException formatExc) {
					throw new GeoRasterException("-13426;");
				}
			} else {
				dimx = (int)jgra.getGeometricDimension().getWidth();
				dimy = (int)jgra.getGeometricDimension().getHeight();
			}

			// Each start must be below the matching size value, so a start column of 20 needs dimx
			// above 20.
			if (!(startPixx < dimx && startPixy < dimy))
				throw new GeoRasterException("-13426;");
			
			// A non-empty layerNumbers replaces the default list and switches to band reordering.
			String layerS = props.getProperty("layernumbers", "").trim();
			if (!(layerS == null || layerS.trim().equals(""))) {
				layerNumbers = layerS;
				layers = true;				
			}
			// Kept on the adapter so that the world-file and GeoTIFF exports can offset their
			// georeferencing by the crop start.
			jgra.setExptStartPixX(startPixx);
			jgra.setExptStartPixY(startPixy);
						
			GeoRasterImage grimage = new GeoRasterImage(jgra.m_jgeor);
			grimage.setKeepValues(true);
			// When layers were picked by the user, all bands are read here and the selection
			// happens in the bandcombine below.
			ri = grimage.getRasterImage(pLevel,
										  startPixy,
										  startPixx,
										  dimy,
										  dimx,
										  layers ? "0-" + (jgra.getNumBands() - 1) : layerNumbers,
									      new long[4]);
			if (layers == false) {

				return ri;	
			
			} else {
				
		        int layIndex = 0;

				// Layer entries are 1-based: a single number or a low-high range. "(3,1-2)" on a
				// three-band raster gives bndNums {2,0,1}; a number outside 1..bands, a range with
				// more than two parts, or a high end below the low end raises -13410.
				StringTokenizer layerList = new StringTokenizer(layerNumbers, "(,)");

				while (layerList.hasMoreTokens()) {

					String layer = (layerList.nextToken()).trim();
					StringTokenizer layerRange = new StringTokenizer(layer, "-");

					if (layerRange.countTokens() == 1) {
														
				        int tlay = 0;

				        try {
						    tlay = Integer.parseInt(layer);
				        } catch (java.lang.NumberFormatException formatExc) {
							throw new GeoRasterException("-13410;");
				        }

		                tlay -= 1;
						if (tlay >= jgra.getNumBands() || tlay < 0)
							throw new GeoRasterException("-13410;");
                        
						bndNums[layIndex++] = tlay;						

					} else if (layerRange.countTokens() > 2) {
						throw new GeoRasterException("-13410;");						
					} else {

				        String layStart = (layerRange.nextToken()).trim();
				        String layUp = (layerRange.nextToken()).trim();
	                	int tlay_start = 0;
	    	            int tlay_up = 0;

        	            try {
				        	tlay_start = Integer.parseInt(layStart);
        				    tlay_up = Integer.parseInt(layUp);
			            } catch (java.lang.NumberFormatException formatExc) {
							throw new GeoRasterException("-13410;");
			            }

	                	tlay_start -= 1;
	                	tlay_up -= 1;

						if (tlay_start >= jgra.getNumBands() || tlay_start < 0)
							throw new GeoRasterException("-13410;");
						if (tlay_up >= jgra.getNumBands() || tlay_up < 0)
							throw new GeoRasterException("-13410;");
						if (tlay_start > tlay_up)
							throw new GeoRasterException("-13410;");
                        
    		            for (int ii = tlay_start; ii <= tlay_up; ii++) {
				        	bndNums[layIndex++] = ii;
						}
					}

				}
				
				// Row i1 holds 1.0 in column bndNums[i1] and 0 elsewhere, including the constant
				// column. With bndNums {2,0} on three bands, the rows are {0,0,1,0} and {1,0,0,0},
				// and bandOffsets becomes {0,1}.
				double[][] matrix = new double[layIndex][jgra.getNumBands()+1];
			    int[] bandOffsets = new int[layIndex];
				int boo = layIndex-1;					
				int jjj = 0;
			    for (int i1 = 0; i1 < layIndex; i1++) {
			    	int i2;
			    	for (i2 = 0; i2 < jgra.getNumBands();i2++) {
			    		if (i2 == bndNums[jjj]) {
				    		bandOffsets[i1] = jjj % layIndex;
			    			matrix[i1][i2] = 1.0;
			    		} else {
			    			matrix[i1][i2] = 0.0;
			    		}
			    	}
			    	matrix[i1][i2] = 0.0;
			    	if (jjj >= jgra.getNumBands()) {
			    		bandOffsets[i1] = boo;
				        boo--;
			    	}
				    jjj++;	    	
				}		      
			   
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(ri);
				pb.add(matrix);

				ImageLayout layout  = new ImageLayout();
				// The sample model keeps the source strides but uses the new offsets, one for each
				// selected band.
				layout.setSampleModel(
							new ComponentSampleModel(
					    		ri.getSampleModel().getDataType(),
					    		ri.getSampleModel().getWidth(),
					    		ri.getSampleModel().getHeight(),
								((ComponentSampleModel)ri.getSampleModel()).getPixelStride(),
								((ComponentSampleModel)ri.getSampleModel()).getScanlineStride(),
								bandOffsets));
					 
				RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

				ri =  jai.create("bandcombine", pb, hints);
				return ri;    		

			}

		}  catch (Exception lex) {

			throw lex;

		} finally {
			if (input != null)
			input.close();
		}

	}
	
	/**
	 * Debug dump to standard output of an image's geometry, tiling, sample and colour models, and
	 * its tile 0,0. It prints the samples at x 1, y 5 of that tile for bands 0 to 2 when there are
	 * at least three bands, or for band 0 when there is one.
	 */
	public static void printImage(RenderedOp image0){
		System.out.println("  ParameterBlock: " + image0.getParameterBlock().toString());

	    // Get the structural and functional metadata
	    System.out.println("\nImage Metadata are as follows: ");
	    if (image0.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE ) {
			System.out.println("  cell data is buffered as type BYTE");
		}else
			System.out.println("  cell data is NOT buffered into type BYTE");
		System.out.println("  Image row number:  " + image0.getHeight());
		System.out.println("  Image col number:  " + image0.getWidth());
		System.out.println("  MinX:  " + image0.getMinX());
		System.out.println("  MinY:  " + image0.getMinY());
		System.out.println("  MaxX:  " + image0.getMaxX());
		System.out.println("  MaxY:  " + image0.getMaxY());
		int x_tile_num = image0.getNumXTiles();
		int y_tile_num = image0.getNumYTiles();
		System.out.println("  X Tile Num:  " + x_tile_num);
		System.out.println("  Y Tile Num:  " + y_tile_num);
		System.out.println("  Tile width:  " + image0.getTileWidth());
		System.out.println("  Tile height:  " + image0.getTileHeight());

		SampleModel sample_model = image0.getSampleModel();
		ColorModel colorModel = image0.getColorModel();
		int band_num = image0.getNumBands();	

  		System.out.println("  Image SampleModel: " + sample_model.toString());
		System.out.println("          DataType: " + sample_model.getDataType());
		System.out.println("          Height: " + sample_model.getHeight());
		System.out.println("          Width: " + sample_model.getWidth());
		System.out.println("          NumBand: " + sample_model.getNumBands());

  		System.out.println("  ColorModel: " + colorModel.toString());
  		System.out.println("  number of bands: " + band_num);

		System.out.println("\nTest of a tile:");
        Raster ras = image0.getTile(0,0);
		System.out.println("  Raster Info:" + ras.toString());		

  		System.out.println("  Tile SampleModel: " + ras.getSampleModel().toString());
		System.out.println("          DataType: " + ras.getSampleModel().getDataType());
		System.out.println("          Height: " + ras.getSampleModel().getHeight());
		System.out.println("          Width: " + ras.getSampleModel().getWidth());
		System.out.println("          NumBand: " + ras.getSampleModel().getNumBands());
  		System.out.println("  X translate: " + ras.getSampleModelTranslateX());
  		System.out.println("  Y translate: " + ras.getSampleModelTranslateY());
		System.out.println("  MinX:  " + ras.getMinX());
		System.out.println("  MinY:  " + ras.getMinY());
		System.out.println("  Bounding Rect:  " + ras.getBounds());

		if (band_num >= 3){
			System.out.println(ras.getSample(1,5,0));
			System.out.println(ras.getSample(1,5,1));
			System.out.println(ras.getSample(1,5,2));
		}
		
		if (band_num == 1)
			System.out.println(ras.getSample(1,5,0));

	}

 /**
  * Writes the stored compressed bytes of one pyramid level straight to iFileName without decoding.
  * Only the pLevel key is allowed; any other key, after the same separator rewriting, makes it
  * return false so the caller decodes instead. An empty subset gives level 0. Returns true once
  * the file is written; a negative level raises -13414.
  */
 public static boolean exportNodecomp(String filesubsetParam, String iFileName, JGeoRasterAdapter jgra, Connection conn) throws Exception, IOException {
	filesubsetParam = filesubsetParam == null ? "" : filesubsetParam.trim();

	int pLevel = 0;
	int inParanthesis = 1;

	for (int jjj = 0; jjj < filesubsetParam.length(); jjj++) {
		char origS = filesubsetParam.charAt(jjj);
		if (origS == '(')
			inParanthesis = 0;
		if (origS == ')')
			inParanthesis = 1;
		if (inParanthesis != 0)
	       		if ( (origS == ',') || (origS == ' ') ) {
		        	String prefix = filesubsetParam.substring(0,jjj);
					prefix += ";";
					String suffix = filesubsetParam.substring(jjj+1);
					filesubsetParam = prefix+suffix;
			}				
	}

	String filesubsetParam1 = filesubsetParam.replace(';', '\n');
	filesubsetParam1 = filesubsetParam1.toLowerCase();
	
	InputStream input = null;
	try {
        input = new ByteArrayInputStream(filesubsetParam1.getBytes());

		Properties props = new Properties();
		props.load(input);
	          
		
		boolean inputOK = true;
		for ( Iterator iter = props.keySet().iterator() ; iter.hasNext() ; )
		   {
			   String key = (String)iter.next();
			   key = key.trim();
							   
			   boolean keyword_defined = false;
	
			   for (int ii=0; ii< ndcJP2ExportKeywords.length; ii++) {
				   if (key.toLowerCase().compareTo(ndcJP2ExportKeywords[ii][0].toLowerCase()) == 0) {
					   keyword_defined = true;
					   break;
				   }
			   }
	
			   if (!keyword_defined) {
					   inputOK = false;
					   break;
			   }
		   }
		if (!inputOK)
			return false; // subset parameters not supported for a read without decompression

		pLevel = Integer.parseInt(props.getProperty("plevel", String.valueOf(pLevel)).trim());
		if (pLevel < 0) 
		  	throw new GeoRasterException("-13414;");

		FileOutputStream outFile = null;
		
		try {
			// The output stream is closed whether jgra.exportNodecomp succeeds or throws.
			outFile = new FileOutputStream(iFileName);
			jgra.exportNodecomp(conn, pLevel, outFile);
		} catch (Exception ioe) {	
			if (outFile != null)
				outFile.close();
			throw ioe;
		} 
	    if (outFile != null)
	        outFile.close();
    
	} catch (Exception lex) {
		throw lex;
        
	}
	finally {
		if (input != null)
		input.close();
	}

	return true;

	}



	/**
	 * True only when the raster is stored as a single block in rows, columns and bands; a missing
	 * band block count counts as 1. Block counts of 1, 1, 1 give true, while 2, 1, 1 give false.
	 */
	public static boolean canExpNodecomp(JGeoRasterAdapter jgra) {
		int zl = 1;
		// dimension 0 = row, 1 = column, 2 = band
		if (jgra.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(2) != null)
			zl = jgra.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(2).intValue();
		if (!(jgra.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(0).longValue()==1 &&
				jgra.m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(1).longValue()==1 &&
				zl==1))
			return false;
		else
			return true;
	}

}

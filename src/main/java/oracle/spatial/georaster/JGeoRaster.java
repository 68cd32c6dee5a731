package oracle.spatial.georaster;

import java.sql.Connection;

import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A raster object: its five attributes (rasterType, spatialExtent, rasterDataTable, rasterID,
 * metadata) and its parsed metadata, null while the object has none.
 */
public class JGeoRaster {

	public static final String TYPE_NAME = "MDSYS.SDO_GEORASTER";

	private final Object rasterType;
	private Object spatialExtent;
	private final String rasterDataTable;
	private final NUMBER rasterID;
	private JGeoRasterMeta metadata;
	private Connection connection;

	public JGeoRaster(STRUCT struct) throws GeoRasterException {
		Object[] attributes = struct.getAttributes();
		if (attributes.length != 5)
			throw new GeoRasterException("-13406;invalid raster object");
		rasterType = attributes[0];
		spatialExtent = attributes[1];
		rasterDataTable = (String) attributes[2];
		rasterID = attributes[3] instanceof Number ? new NUMBER(((Number) attributes[3]).doubleValue()) : (NUMBER) attributes[3];
		metadata = attributes[4] == null ? null : new JGeoRasterMeta(attributes[4].toString());
	}

	public JGeoRasterMeta getMetadataObject() {
		return metadata;
	}

	public void setMetadataObject(JGeoRasterMeta v) {
		metadata = v;
	}

	public String getRasterDataTable() {
		return rasterDataTable;
	}

	public NUMBER getRasterID() {
		return rasterID;
	}

	public void setSpatialExtent(Object v) {
		spatialExtent = v;
	}

	/** The connection to the database that holds the raster data table. */
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection v) {
		connection = v;
	}

	/** The raster object with the current attributes and metadata. */
	public STRUCT toSTRUCT() {
		return new STRUCT(StructDescriptor.createDescriptor(TYPE_NAME, null), null, new Object[] {
			rasterType, spatialExtent, rasterDataTable, rasterID, metadata == null ? null : metadata.toXML() });
	}

	/** The STRUCT that the value is, a STRUCT itself or a Datum that is one. */
	public static STRUCT getOracleSTRUCT(Object value) {
		return (STRUCT) value;
	}
}
